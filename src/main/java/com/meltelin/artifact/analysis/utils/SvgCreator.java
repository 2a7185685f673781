/*
 * Builds an SVG document in memory from named shapes, gradient definitions and CSS font classes,
 * then emits it as text lines or writes it to a file. Callers create elements with the create and
 * add methods, then tune them by identifier through getShape. The shapes, defs and fonts lists
 * plus the viewBox fields are the shared state that generate and generateSVG read. Each element
 * keeps attributes and style entries as ordered key/value pairs parsed from "key=value" or "key:
 * value" strings, and renders itself with its own generate method. Output order is the svg tag,
 * then defs, then one style block, then shapes in insertion order.
 */
package com.meltelin.artifact.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Not synchronized; every method mutates or reads the same lists directly, so one instance should
 * be built and generated from a single thread.
 */
public class SvgCreator {

    /**
     * Kept in insertion order, which is also the painting order in the output, so later shapes
     * draw over earlier ones. Identifiers are not checked for uniqueness here.
     */
    private final ArrayList<Shape> shapes = new ArrayList<>();
    /**
     * Gradients and other definitions, written before any shape so url('#id') references can point
     * at them.
     */
    private final ArrayList<Def> defs = new ArrayList<>();
    /**
     * Complete CSS rule strings produced by createFont, emitted verbatim inside one style element.
     */
    private final ArrayList<String> fonts = new ArrayList<>();

    //viewbox parameters
    private int startX = 0;
    private int startY = 0;
    /**
     * A width or height of -1 leaves that viewBox slot empty; setViewBox(0, 0, -1, 50) renders
     * viewBox="0 0  50".
     */
    private int width = 100;
    private int height = 100;

    //svg parameters
    private String svgParameters = "";

    public void setViewBox(int startX, int startY, int width, int height) {
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
    }

    /**
     * Inserted raw into the opening svg tag, so it must already be valid attribute text such as
     * width="200" height="100".
     */
    public void setSvgParameters(String parameters) {
        svgParameters = parameters;
    }

    /**
     * Each parameter is parsed by Shape.setParameter, so every entry needs a key, a '=' or ':' and
     * a value.
     */
    public void addShape(String identifier, String type, String... parameters) {
        shapes.add(new Shape(identifier, type, parameters));
    }

    /**
     * Uses the same first-match search as getShape.
     */
    public boolean shapeExists(String identifier) {
        return getShape(identifier) != null;
    }

    /**
     * Returns false only when no shape has the identifier; a key already present is overwritten in
     * place rather than duplicated.
     */
    public boolean setShapeParameter(String identifier, String... parameter) {
        Shape shape = getShape(identifier);
        if (shape == null) {
            return false;
        }
        for (String param : parameter) {
            shape.setParameter(param);
        }
        return true;
    }

    /**
     * Entries go into the shape's style attribute rather than becoming separate attributes, e.g.
     * "fill: red" renders inside style="...".
     */
    public boolean setShapeStyle(String identifier, String... parameter) {
        Shape shape = getShape(identifier);
        if (shape == null) {
            return false;
        }
        for (String param : parameter) {
            shape.setStyle(param);
        }
        return true;
    }

    public void createRectangle(String identifier, int x, int y, int width, int height) {
        createRoundedRectangle(identifier, x, y, width, height, -1, -1);
    }

    /**
     * -1 is the sentinel for "omit this corner radius", so createRectangle passes -1 for both and
     * a real radius of -1 cannot be requested.
     */
    public void createRoundedRectangle(String identifier, int x, int y, int width, int height, int rx, int ry) {
        Shape shape = new Shape(identifier, SHAPE_RECTANGLE, "x=" + x, "y=" + y, "width=" + width, "height=" + height);
        if (rx != -1) {
            shape.setParameter("rx=" + rx);
        }
        if (ry != -1) {
            shape.setParameter("ry=" + ry);
        }
        shapes.add(shape);
    }

    public void createCircle(String identifier, int cx, int cy, int radius) {
        Shape shape = new Shape(identifier, SHAPE_CIRCLE, "cx=" + cx, "cy=" + cy, "r=" + radius);
        shapes.add(shape);
    }

    public void createEllipse(String identifier, int cx, int cy, int rx, int ry) {
        Shape shape = new Shape(identifier, SHAPE_ELLIPSE, "cx=" + cx, "cy=" + cy, "rx=" + rx, "ry=" + ry);
        shapes.add(shape);
    }

    public void createLine(String identifier, int x1, int y1, int x2, int y2) {
        // Without a stroke an SVG line is invisible, so this overload defaults it to black.
        Shape shape = new Shape(identifier, SHAPE_LINE, "x1=" + x1, "y1=" + y1, "x2=" + x2, "y2=" + y2, "stroke=black");
        shapes.add(shape);
    }

    /**
     * The color is written as given, without the '#' prefixing used by setShapeBorder.
     */
    public void createLine(String identifier, int x1, int y1, int x2, int y2, int width, String color) {
        Shape shape = new Shape(identifier, SHAPE_LINE, "x1=" + x1, "y1=" + y1, "x2=" + x2, "y2=" + y2, "stroke=" + color, "stroke-width=" + width);
        shapes.add(shape);
    }

    /**
     * Starts with no points; addPolyPoint supplies them, and Polygon.generate writes the points
     * attribute only once at least one exists.
     */
    public void createPolyLine(String identifier) {
        Polygon polygon = new Polygon(identifier, SHAPE_POLY_LINE);
        shapes.add(polygon);
    }

    public void createPolygon(String identifier) {
        Polygon polygon = new Polygon(identifier, SHAPE_POLYGON);
        shapes.add(polygon);
    }

    /**
     * Silently does nothing if the identifier is missing or names a non-polygon shape.
     */
    public void addPolyPoint(String identifier, int x, int y) {
        Shape polygon = getShape(identifier);
        if (polygon instanceof Polygon) {
            ((Polygon) polygon).addPoint(x, y);
        }
    }

    /**
     * The fontIdentifier is meant to match a class created by createFont; an empty string skips
     * the class attribute, while null throws on length().
     */
    public void createText(String identifier, int x, int y, String text, String fontIdentifier) {
        Text shape = new Text(identifier, SHAPE_TEXT, "x=" + x, "y=" + y);
        shape.setText(text);
        if (fontIdentifier.length() > 0) {
            shape.setParameter("class=" + fontIdentifier);
        }
        shapes.add(shape);
    }

    /**
     * The identifier must name an existing shape, because getShape returns null and the setStyle
     * call would then throw. A color without '#' gets one prepended, so "ff0000" becomes
     * "#ff0000".
     */
    public void setShapeBorder(String identifier, int strokeWidth, String color) {
        Shape shape = getShape(identifier);
        shape.setStyle("stroke-width=" + strokeWidth);
        shape.setStyle("stroke=" + (color.contains("#") ? color : "#" + color));
    }

    public void setShapeFillColor(String identifier, String color) {
        Shape shape = getShape(identifier);
        shape.setStyle("fill=" + (color.contains("#") ? color : "#" + color));
    }

    /**
     * These opacity setters write plain attributes, not style entries, and share setShapeBorder's
     * requirement that the shape exist.
     */
    public void setShapeGlobalOpacity(String identifier, double opacity) {
        Shape shape = getShape(identifier);
        shape.setParameter("opacity=" + opacity);
    }

    public void setShapeFillOpacity(String identifier, double opacity) {
        Shape shape = getShape(identifier);
        shape.setParameter("fill-opacity=" + opacity);
    }

    public void setShapeStrokeOpacity(String identifier, double opacity) {
        Shape shape = getShape(identifier);
        shape.setParameter("stroke-opacity=" + opacity);
    }

    /**
     * Linear search returning the first match, so a later shape added with a duplicate identifier
     * can never be reached through this method.
     */
    public Shape getShape(String identifier) {
        for (Shape shape : shapes) {
            if (shape.getIdentifier().equals(identifier)) {
                return shape;
            }
        }
        return null;
    }

    /**
     * Unlike shapes, no lookup method exposes defs; their content is extended only through
     * addDefElement.
     */
    public void addDef(String identifier, String type, String... parameter) {
        defs.add(new Def(identifier, type, parameter));
    }

    /**
     * Appends to every def with a matching identifier, not just the first, unlike getShape's
     * first-match rule.
     */
    public void addDefElement(String identifier, String element) {
        for (Def def : defs) {
            if (def.getIdentifier().equals(identifier)) {
                def.addElement(element);
            }
        }
    }

    public static final String SHAPE_RECTANGLE = "rect";
    public static final String SHAPE_CIRCLE = "circle";
    public static final String SHAPE_ELLIPSE = "ellipse";
    public static final String SHAPE_LINE = "line";
    public static final String SHAPE_POLYGON = "polygon";
    public static final String SHAPE_POLY_LINE = "polyline";
    public static final String SHAPE_TEXT = "text";

    public static final String ATTRIBUTE_FILL_COLOR = "fill";
    public static final String ATTRIBUTE_FILL_OPACITY = "fill-opacity";
    public static final String ATTRIBUTE_STROKE_OPACITY = "stroke-opacity";
    public static final String ATTRIBUTE_OPACITY = "opacity";
    public static final String ATTRIBUTE_STYLE = "style";
    public static final String ATTRIBUTE_VIEWBOX = "viewBox";
    public static final String ATTRIBUTE_STROKE_WIDTH = "stroke-width";
    public static final String ATTRIBUTE_STROKE_COLOR = "stroke";
    public static final String ATTRIBUTE_X = "x";
    public static final String ATTRIBUTE_Y = "y";
    public static final String ATTRIBUTE_CENTER_X = "cx";
    public static final String ATTRIBUTE_CENTER_Y = "cy";
    public static final String ATTRIBUTE_WIDTH = "width";
    public static final String ATTRIBUTE_HEIGHT = "height";
    public static final String ATTRIBUTE_RX = "rx";
    public static final String ATTRIBUTE_RY = "ry";
    public static final String ATTRIBUTE_RADIUS = "r";
    public static final String ATTRIBUTE_XMLNS = "xmlns";
    public static final String ATTRIBUTE_X1 = "x1";
    public static final String ATTRIBUTE_X2 = "x2";
    public static final String ATTRIBUTE_Y1 = "y1";
    public static final String ATTRIBUTE_Y2 = "y2";
    public static final String ATTRIBUTE_POINTS = "points";
    public static final String ATTRIBUTE_GRADIENT_TRANSFORM = "gradientTransform";
    public static final String ATTRIBUTE_OFFSET = "offset";
    public static final String ATTRIBUTE_STOP_COLOR = "stop-color";
    public static final String ATTRIBUTE_CLASS = "class";
    public static final String ATTRIBUTE_ROTATE = "rotate";
    public static final String ATTRIBUTE_ = "";

    public static final String GRADIENT_LINEAR = "linearGradient";
    public static final String GRADIENT_RADIAL = "radialGradient";

    /**
     * A linear gradient runs horizontally by default, so rotate(90) turns it to run vertically,
     * and rotate(360) leaves it horizontal.
     */
    public static final String GRADIENT_TRANSFORM_TOP_DOWN = ATTRIBUTE_ROTATE + "(90)";
    public static final String GRADIENT_TRANSFORM_LEFT_RIGHT = ATTRIBUTE_ROTATE + "(360)";

    /**
     * Turns a def identifier into a paint reference, e.g. "grad1" becomes url('#grad1'), for use
     * as a fill or stroke value.
     */
    public static String colorToLinkedColor(String identifier) {
        return "url('#" + identifier + "')";
    }

    /**
     * Splits at '=' or ':' and swallows one following space, so "fill: red" and "fill=red" both
     * yield ["fill", "red"]. The split happens at every such character, so only the text between
     * the first and second separator is kept as the value, and a string with no separator throws
     * when index 1 is read.
     */
    private static final String PARAMETER_SPLITTER_EXPRESSION = "[=:] ?";

    /**
     * Each step is "offset=color", e.g. "0%=#ffffff" becomes a stop element with offset="0%" and
     * stop-color="#ffffff". Stops keep the order given.
     */
    public void createDefLinearGradient(String identifier, String gradientTransform, String... steps) {
        Def def = new Def(identifier, GRADIENT_LINEAR);
        def.setParameter(ATTRIBUTE_GRADIENT_TRANSFORM + "=" + gradientTransform);

        for (String step : steps) {
            String[] stepValues = step.split(PARAMETER_SPLITTER_EXPRESSION);
            def.addElement("<stop " + ATTRIBUTE_OFFSET + "=\"" + stepValues[0] + "\" " + ATTRIBUTE_STOP_COLOR + "=\"" + stepValues[1] + "\"/>");
        }
        defs.add(def);
    }

    /**
     * Same step format as createDefLinearGradient but with no gradientTransform attribute.
     */
    public void createDefRadialGradient(String identifier, String... steps) {
        Def def = new Def(identifier, GRADIENT_RADIAL);

        for (String step : steps) {
            String[] stepValues = step.split(PARAMETER_SPLITTER_EXPRESSION);
            def.addElement("<stop " + ATTRIBUTE_OFFSET + "=\"" + stepValues[0] + "\" " + ATTRIBUTE_STOP_COLOR + "=\"" + stepValues[1] + "\"/>");
        }
        defs.add(def);
    }

    /**
     * Example: ("lbl", "12px sans-serif", "333") yields ".lbl { font: 12px sans-serif; fill: #333;
     * }". An empty color omits the fill declaration.
     */
    public void createFont(String identifier, String font, String color) {
        StringBuilder fontBuilder = new StringBuilder();
        fontBuilder.append(".").append(identifier).append(" { font: ").append(font).append(";");
        if (color.length() > 0) {
            fontBuilder.append(" fill: ").append(color.contains("#") ? color : "#" + color).append(";");
        }
        fontBuilder.append(" }");
        fonts.add(fontBuilder.toString());
    }

    /**
     * Builds exactly the same lines as generateSVG and then writes them to the file, one list
     * entry per line.
     */
    public void generate(File file) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        // The xmlns attribute is always added, so svgParameters should not repeat it.
        lines.add("<svg " + svgParameters + " " + ATTRIBUTE_VIEWBOX + "=\"" + startX + " " + startY + " " + (width != -1 ? width : "") + " " + (height != -1 ? height : "") + "\" " + ATTRIBUTE_XMLNS + "=\"http://www.w3.org/2000/svg\">");

        for (Def def : defs) {
            // The trailing spaces each generate method leaves after attributes are removed here.
            // For a circle with a fill style the raw `r="2" style="fill: #f00; "/>` becomes `r="2"
            // style="fill: #f00;"/>`, and without style `r="2" />` becomes `r="2"/>`.
            lines.add(def.generate().replace(" \"", "\"").replace(" />", "/>").replace(" >", ">"));
        }

        // Skipped entirely when no font was created, so no empty style element appears.
        if (fonts.size() > 0) {
            lines.add("<style>");
            lines.addAll(fonts);
            lines.add("</style>");
        }

        for (Shape shape : shapes) {
            lines.add(shape.generate().replace(" \"", "\"").replace(" />", "/>").replace(" >", ">"));
        }

        lines.add("</svg>");

        // Written with UTF-8 encoding; a def entry contains embedded newlines, so it spans several
        // lines in the file.
        FileUtils.writeLines(file, "UTF-8", lines);
    }

    // returns the generated SVG as a list of lines
    public ArrayList<String> generateSVG() {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("<svg " + svgParameters + " " + ATTRIBUTE_VIEWBOX + "=\"" + startX + " " + startY + " " + (width != -1 ? width : "") + " " + (height != -1 ? height : "") + "\" " + ATTRIBUTE_XMLNS + "=\"http://www.w3.org/2000/svg\">");

        for (Def def : defs) {
            lines.add(def.generate().replace(" \"", "\"").replace(" />", "/>").replace(" >", ">"));
        }

        if (fonts.size() > 0) {
            lines.add("<style>");
            lines.addAll(fonts);
            lines.add("</style>");
        }

        for (Shape shape : shapes) {
            lines.add(shape.generate().replace(" \"", "\"").replace(" />", "/>").replace(" >", ">"));
        }

        lines.add("</svg>");

        return lines;
    }

    /**
     * Base element holding an identifier, a tag name and two ordered pair lists. Subclasses read
     * its private fields through super because nested classes share access within the enclosing
     * class.
     */
    private static class Shape {
        private final String identifier;
        private final String type;
        /**
         * Rendered as XML attributes in insertion order, after the id attribute.
         */
        private final ArrayList<Pair<String, String>> parameters = new ArrayList<>();
        private final ArrayList<Pair<String, String>> style = new ArrayList<>();

        public Shape(String identifier, String type, String... parameters) {
            this.identifier = identifier;
            this.type = type;

            for (String parameter : parameters) {
                setParameter(parameter);
            }
        }

        public Shape(String identifier, String type) {
            this.identifier = identifier;
            this.type = type;
        }

        /**
         * Replaces the value of an existing key in place, keeping its position; otherwise appends.
         * Parsing follows PARAMETER_SPLITTER_EXPRESSION.
         */
        public void setParameter(String parameter) {
            String[] setValues = parameter.split(PARAMETER_SPLITTER_EXPRESSION);
            for (int i = 0; i < parameters.size(); i++) {
                if (parameters.get(i).getLeft().equals(setValues[0])) {
                    parameters.set(i, Pair.of(setValues[0], setValues[1]));
                    return;
                }
            }
            parameters.add(Pair.of(setValues[0], setValues[1]));
        }

        /**
         * Matches on the bare key, not a "key=value" string, and removes at most one entry; a
         * missing key is a no-op.
         */
        public void removeParameter(String parameter) {
            for (int i = 0; i < parameters.size(); i++) {
                if (parameters.get(i).getLeft().equals(parameter)) {
                    parameters.remove(i);
                    return;
                }
            }
        }

        /**
         * Same replace-or-append rule as setParameter, applied to the style list.
         */
        public void setStyle(String parameter) {
            String[] setValues = parameter.split(PARAMETER_SPLITTER_EXPRESSION);
            for (int i = 0; i < style.size(); i++) {
                if (style.get(i).getLeft().equals(setValues[0])) {
                    style.set(i, Pair.of(setValues[0], setValues[1]));
                    return;
                }
            }
            style.add(Pair.of(setValues[0], setValues[1]));
        }

        public void removeStyle(String parameter) {
            for (int i = 0; i < style.size(); i++) {
                if (style.get(i).getLeft().equals(parameter)) {
                    style.remove(i);
                    return;
                }
            }
        }

        /**
         * Emits a self-closing tag with every attribute and style entry followed by a trailing
         * space, which the caller's replace chain removes.
         */
        public String generate() {
            StringBuilder generated = new StringBuilder();
            generated.append("<").append(type).append(" id=\"").append(identifier).append("\" ");
            for (Pair<String, String> parameter : parameters) {
                generated.append(parameter.getLeft()).append("=\"").append(parameter.getRight()).append("\" ");
            }
            // Style entries are joined as "key: value; " inside a single style attribute.
            if (style.size() > 0) {
                generated.append("style=\"");
                for (Pair<String, String> parameter : style) {
                    generated.append(parameter.getLeft()).append(": ").append(parameter.getRight()).append("; ");
                }
                generated.append("\"");
            }
            generated.append("/>");
            return generated.toString();
        }

        public String getIdentifier() {
            return identifier;
        }
    }

    /**
     * Used for both polygon and polyline tags; only the type string differs.
     */
    private static class Polygon extends Shape {
        private final ArrayList<int[]> points = new ArrayList<>();

        public Polygon(String identifier, String type, String... parameters) {
            super(identifier, type, parameters);
        }

        public void addPoint(int x, int y) {
            points.add(new int[]{x, y});
        }

        @Override
        public String generate() {
            StringBuilder generated = new StringBuilder();
            generated.append("<").append(super.type).append(" id=\"").append(super.identifier).append("\" ");
            for (Pair<String, String> parameter : super.parameters) {
                generated.append(parameter.getLeft()).append("=\"").append(parameter.getRight()).append("\" ");
            }
            // Points are written as "x,y " pairs, e.g. (1,2) and (3,4) give points="1,2 3,4 "
            // which the caller trims to points="1,2 3,4".
            if (points.size() > 0) {
                generated.append("points=\"");
                for (int[] point : points) {
                    generated.append(point[0]).append(",").append(point[1]).append(" ");
                }
                generated.append("\" ");
            }
            if (super.style.size() > 0) {
                generated.append("style=\"");
                for (Pair<String, String> parameter : super.style) {
                    generated.append(parameter.getLeft()).append(": ").append(parameter.getRight()).append("; ");
                }
                generated.append("\"");
            }
            generated.append("/>");
            return generated.toString();
        }
    }

    /**
     * A container element: unlike Shape it writes an open tag, its child elements, and a matching
     * close tag.
     */
    private static class Def extends Shape {
        private final ArrayList<String> elements = new ArrayList<>();

        public Def(String identifier, String type, String... parameters) {
            super(identifier, type, parameters);
        }

        public Def(String identifier, String type) {
            super(identifier, type);
        }

        public void addElement(String element) {
            elements.add(element);
        }

        @Override
        public String generate() {
            StringBuilder generated = new StringBuilder();
            generated.append("<").append(super.type).append(" id=\"").append(super.identifier).append("\" ");
            for (Pair<String, String> parameter : super.parameters) {
                generated.append(parameter.getLeft()).append("=\"").append(parameter.getRight()).append("\" ");
            }
            if (super.style.size() > 0) {
                generated.append("style=\"");
                for (Pair<String, String> parameter : super.style) {
                    generated.append(parameter.getLeft()).append(": ").append(parameter.getRight()).append("; ");
                }
                generated.append("\"");
            }
            // Left as a plain '>' after a trailing space, so the caller's " >" replacement tidies
            // it.
            generated.append(">");

            // Child strings are inserted raw, each on its own tab-indented line, with no escaping.
            for (String element : elements) {
                generated.append("\n\t").append(element);
            }
            generated.append("\n").append("</").append(super.type).append(">");
            return generated.toString();
        }
    }

    /**
     * Renders the text tag with escaped character content between open and close tags instead of
     * self-closing.
     */
    private static class Text extends Shape {
        private String text;

        public Text(String identifier, String type, String... parameters) {
            super(identifier, type, parameters);
        }

        public Text(String identifier, String type) {
            super(identifier, type);
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public String generate() {
            StringBuilder generated = new StringBuilder();
            generated.append("<").append(super.type).append(" id=\"").append(super.identifier).append("\" ");
            for (Pair<String, String> parameter : super.parameters) {
                generated.append(parameter.getLeft()).append("=\"").append(parameter.getRight()).append("\" ");
            }
            if (super.style.size() > 0) {
                generated.append("style=\"");
                for (Pair<String, String> parameter : super.style) {
                    generated.append(parameter.getLeft()).append(": ").append(parameter.getRight()).append("; ");
                }
                generated.append("\"");
            }
            // The text is inserted with XML escaping. A null text is written as "null".
            generated.append(">").append(StringEscapeUtils.escapeXml(String.valueOf(text))).append("</text>");
            return generated.toString();
        }
    }
}
