/*
 * Builds one self-contained HTML dashboard page with j2html. Callers fill the instance fields and
 * lists (sheets, modals, sidebar entries, navigation columns, badges, filter templates, script
 * snippets and license notices), then call generate() or generateIntoFile(). Generation assembles
 * a head holding the ColorScheme CSS and the bundled dashboard.js, dashboard.css and optional
 * chart.js, all read from the class path. It then builds a body with the navigation table, each
 * sheet's rendered content stored gzip-compressed and Base64-encoded in sheetsMap.set calls, the
 * top-right icon bar, the built-in and custom modals, and closing scripts. The same index and ID
 * strings are written both into element IDs and into the inline JavaScript calls that look them
 * up. A static Markdown-subset converter, a tag-replacing string helper and a builder for
 * navigation filters are also exposed.
 */
package com.meltelin.artifact.analysis.dashboard;

import com.meltelin.artifact.analysis.utils.FileAppendable;

import j2html.TagCreator;
import j2html.tags.ContainerTag;
import j2html.tags.DomContent;
import j2html.tags.Tag;
import j2html.tags.Text;
import j2html.tags.specialized.ATag;
import j2html.tags.specialized.BTag;
import j2html.tags.specialized.BodyTag;
import j2html.tags.specialized.CodeTag;
import j2html.tags.specialized.DivTag;
import j2html.tags.specialized.HeadTag;
import j2html.tags.specialized.HtmlTag;
import j2html.tags.specialized.LinkTag;
import j2html.tags.specialized.ScriptTag;
import j2html.tags.specialized.SpanTag;
import j2html.tags.specialized.TableTag;
import j2html.tags.specialized.TbodyTag;
import j2html.tags.specialized.TdTag;
import j2html.tags.specialized.ThTag;
import j2html.tags.specialized.TheadTag;
import j2html.tags.specialized.TrTag;
import j2html.tags.specialized.UlTag;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.meltelin.core.util.ColorScheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static j2html.TagCreator.*;

/**
 * Configuration is only read when generate() runs, so settings changed after a generation affect
 * only later runs. The head, body, navigation and built-in modals are built anew on each call,
 * while the additional-content span and the registered modal and sidebar objects are reused as
 * they are.
 */
public class Dashboard  {

    private static final Logger log = LoggerFactory.getLogger(Dashboard.class);

    /**
     * The title fills the page title element and the visible heading, which falls back to
     * "Dashboard" when the title is null. The subtitle is shown next to the heading, description
     * and author become meta tags, and version becomes a bottom-left badge when it is set.
     */
    private String title;
    private String subtitle;
    private String description;
    private String author;
    private String authorUrl;

    private String version;

    // first entry name is the singular form, second the plural
    private String[] contentSheetEntryNames = new String[]{"Sheet Name", "Sheet Names"};

    /**
     * Optional link element placed into the head unchanged; null leaves it out.
     */
    private LinkTag favicon;

    /**
     * Joined with ", " into the keywords meta tag, which is only written when at least one keyword
     * exists.
     */
    private final List<String> keywords = new ArrayList<>();
    /**
     * Sheets in display order; the first sheet's ID becomes defaultSheet in the closing script.
     * Adding, removing and getting lock on this list.
     */
    private final List<Sheet> sheets = new ArrayList<>();
    /**
     * Custom modals, rendered after the three built-in modals. Those flagged for the sidebar that
     * also have an icon get a top-right button, and null entries are skipped when rendering.
     */
    private final List<Modal> modals = new ArrayList<>();
    /**
     * Only elements that have an icon become top-right buttons.
     */
    private final List<SidebarElement> sidebarElements = new ArrayList<>();
    /**
     * The order here is the column order of the navigation table. Each header name is the key
     * looked up in every sheet's navigation row entries.
     */
    private final List<NavigationColumnHeaderConfig> navigationColumnHeaders = new ArrayList<>();
    /**
     * A single span created by the instance initializer that callers keep appending to. It is
     * added at the end of the body only when it has at least one child.
     */
    private final SpanTag additionalContent;
    private final List<DomContent> additionalBottomLeftBadges = new ArrayList<>();
    /**
     * When non-empty, this fills the Additional Information modal and also adds its top-right
     * button.
     */
    private final List<DomContent> additionalInformationModalContent = new ArrayList<>();

    /**
     * Controls loading chart.js into the head and, through the include lambda registered in the
     * constructor, whether the ChartJs license notice is shown.
     */
    private boolean enableChartJs = false;
    /**
     * Kept newest first, because addLicenseText inserts at index zero.
     */
    private final List<DashboardLicenseNotice> dashboardLicenseNotices = new ArrayList<>();

    /**
     * Size passed to SvgIcon.getTag for every top-right button; the dark-mode moon icon alone uses
     * 20.
     */
    private final int topRightIconSize = 22;

    /**
     * A LinkedHashMap keeps template labels in insertion order, so their buttons appear in that
     * order. A repeated label appends its filters to the existing entry.
     */
    private final Map<String, List<NavigationFilter>> navigationFilterTemplates = new LinkedHashMap<>();
    /**
     * Collected snippets become the body of the JavaScript function onFilterApplied() in the
     * closing script, in the order they were added.
     */
    private final StringBuilder onFilterApplied = new StringBuilder();
    /**
     * Collected snippets become the body of onThemeChanged(darkMode), so they can read the
     * darkMode parameter.
     */
    private final StringBuilder onThemeChange = new StringBuilder();

    private String emptyDashboardText = "There are no sheets to display.";
    /**
     * Subtracted from 50% as the placeholder's left offset: 141 gives left: calc(50% - 141px). It
     * needs adjusting when the text's width changes.
     */
    private int emptyDashboardTextSize = 141;

    /**
     * Raw SVG markup appended after the empty-dashboard text; it positions itself absolutely
     * through its own style attribute.
     */
    private String emptyDashboardIcon = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120\" height=\"120\" fill=\"green\" class=\"bi bi-patch-check-fill\" viewBox=\"0 0 16 16\" style=\"position: absolute; left: calc(50% - 60px); top: calc(50% - 90px);\">\n  <path d=\"M8 15A7 7 0 1 1 8 1a7 7 0 0 1 0 14zm0 1A8 8 0 1 0 8 0a8 8 0 0 0 0 16z\"/>  <path d=\"M10.97 4.97a.235.235 0 0 0-.02.022L7.477 9.417 5.384 7.323a.75.75 0 0 0-1.06 1.06L6.97 11.03a.75.75 0 0 0 1.079-.02l3.992-4.99a.75.75 0 0 0-1.071-1.05z\"/></svg>";

    {
        // Instance initializers run before the constructor body, so the span already exists when
        // the constructor registers licenses.
        additionalContent = TagCreator.span();
    }

    /**
     * Registers the two bundled license texts, reading each resource and rejoining its lines with
     * "\n". A missing resource surfaces as FileNotFoundException and is rethrown as
     * RuntimeException, so construction fails outright.
     */
    public Dashboard() {
        try {
            final List<String> bootstrapIconsLicense = readResourceAsStringList(Dashboard.class, "dashboard/licenses/bootstrap-icons.txt");
            // The condition always holds, so this notice appears in every dashboard.
            addLicenseText("Bootstrap Icons", String.join("\n", bootstrapIconsLicense), d -> true);

            final List<String> chartJsLicense = readResourceAsStringList(Dashboard.class, "dashboard/licenses/chart-js.txt");
            // The lambda is evaluated at generation time, not now, so the notice appears only if
            // Chart.js is enabled when generate() runs.
            addLicenseText("ChartJs", String.join("\n", chartJsLicense), d -> d.enableChartJs);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read license file.", e);
        }

    }

    /**
     * The plural form labels the "Copy shown ..." button in the settings modal, for example "Copy
     * shown Sheet Names".
     */
    public void setContentSheetEntryNames(String singular, String plural) {
        this.contentSheetEntryNames = new String[] { singular, plural };
    }

    public void addKeyword(String keyword) {
        keywords.add(keyword);
    }

    /**
     * Lock on the list so concurrent adds and removes do not interleave.
     */
    public void addSheet(Sheet sheet) {
        synchronized (sheets) {
            sheets.add(sheet);
        }
    }

    public void removeSheet(Sheet sheet) {
        synchronized (sheets) {
            sheets.remove(sheet);
        }
    }

    /**
     * Returns the list itself rather than a copy, so changes made through it change what the next
     * generation renders; the lock only covers the return.
     */
    public List<Sheet> getSheets() {
        synchronized (sheets) {
            return sheets;
        }
    }

    /**
     * Modal and sidebar lists are not locked, unlike sheets.
     */
    public void addModal(Modal modal) {
        modals.add(modal);
    }

    public void removeModal(Modal modal) {
        modals.remove(modal);
    }

    public void addSidebarElement(SidebarElement sidebarElement) {
        sidebarElements.add(sidebarElement);
    }

    public void removeSidebarElement(SidebarElement sidebarElement) {
        sidebarElements.remove(sidebarElement);
    }

    /**
     * Shorthand that always shows the column, even when no sheet has data for it.
     */
    public void addNavigationColumnHeader(String header, NavigationCellStyle style, NavigationColumnHeaderConfig.Alignment alignment) {
        addNavigationColumnHeader(header, style, alignment, false);
    }

    /**
     * With hideIfNoData set, the column is dropped at generation when every sheet's entry for it
     * is missing or contains "N/A".
     */
    public void addNavigationColumnHeader(String header, NavigationCellStyle style, NavigationColumnHeaderConfig.Alignment alignment, boolean hideIfNoData) {
        navigationColumnHeaders.add(new NavigationColumnHeaderConfig(header, style, alignment, hideIfNoData));
    }

    public void setChartJsEnabled(boolean enabled) {
        this.enableChartJs = enabled;
    }

    /**
     * Reads the same field that setEnableChartJs and isEnableChartJs use.
     */
    public boolean isChartJsEnabled() {
        return enableChartJs;
    }

    /**
     * Appends to the shared span, so content accumulates across calls and generations.
     */
    public void addAdditionalContent(Tag<?> content) {
        additionalContent.with(content);
    }

    public SpanTag getEditableAdditionalContent() {
        return additionalContent;
    }

    /**
     * The two-argument form builds the class from the style suffix, so "danger" gives the classes
     * badge and badge-danger.
     */
    public void addBottomLeftBadge(SpanTag badgeContent) {
        additionalBottomLeftBadges.add(badgeContent.withClasses("badge", "badge-primary"));
    }

    public void addBottomLeftBadge(SpanTag badgeContent, String style) {
        additionalBottomLeftBadges.add(badgeContent.withClasses("badge", "badge-" + style));
    }

    public void addBottomLeftBadge(String badgeContent) {
        // Wraps plain text in a new span with the primary badge classes.
        additionalBottomLeftBadges.add(TagCreator.span(badgeContent).withClasses("badge", "badge-primary"));
    }

    /**
     * Inserting at index zero keeps the newest notice first. After the constructor the order is
     * ChartJs then Bootstrap Icons, and a notice added later lands before both.
     */
    public void addLicenseText(String identifier, String license, Function<Dashboard, Boolean> includeFunction) {
        dashboardLicenseNotices.add(0, new DashboardLicenseNotice(identifier, license, includeFunction));
    }

    /**
     * computeIfAbsent creates the list on the first use of a label; later calls with the same
     * label append to it.
     */
    public void addNavigationFilterTemplates(String text, NavigationFilter... filter) {
        navigationFilterTemplates.computeIfAbsent(text, k -> new ArrayList<>()).addAll(Arrays.asList(filter));
    }

    public void addOnFilterApplied(String script) {
        onFilterApplied.append(rawHtml(script));
    }

    public void addOnThemeChange(String script) {
        onThemeChange.append(rawHtml(script));
    }

    public void addAdditionalInformationModalContent(DomContent... content) {
        additionalInformationModalContent.addAll(Arrays.asList(content));
    }

    /**
     * Adds head styles and scripts in a fixed order: the ColorScheme root style, then chart.js
     * when enabled, then dashboard.js, then dashboard.css. A missing resource aborts generation
     * with the dashboard title in the message.
     */
    private void addLibraryFilesToHead(HeadTag dashboardHead) {
        dashboardHead.with(style(ColorScheme.cssRoot()));

        try {
            if (enableChartJs) {
                log.info("ChartJs is enabled for dashboard, adding JS contents");
                final List<String> chartJS = readResourceAsStringList(Dashboard.class, "dashboard/chart.js");
                // An empty resource adds no script element at all.
                if (!chartJS.isEmpty()) {
                    dashboardHead.with(script(String.join("\n", chartJS)));
                }
            }

            final List<String> dashboardJS = readResourceAsStringList(Dashboard.class, "dashboard/dashboard.js");
            if (!dashboardJS.isEmpty()) {
                dashboardHead.with(script(String.join("\n", dashboardJS)));
            }

            final List<String> dashboardCss = readResourceAsStringList(Dashboard.class, "dashboard/dashboard.css");
            if (!dashboardCss.isEmpty()) {
                // CSS lines are trimmed and joined without separators, so "a {" and "  color:
                // red;" become "a {color: red;".
                dashboardHead.with(style(dashboardCss.stream().map(String::trim).collect(Collectors.joining())));
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to read library files for dashboard generation [" + getTitle() + "]", e);
        }
    }

    /**
     * Builds one table row per sheet with exactly one cell per shown header. A header with no
     * entry in the sheet still gets an empty cell, which keeps every column aligned with the
     * header row.
     */
    private TrTag generateNavigationRow(Sheet sheet, List<NavigationColumnHeaderConfig> navigationColumnHeaders, Map<String, Integer> maxEntryLengths) {
        // Clicking anywhere in the row calls showSheet with the sheet ID, and the row ID
        // "nav-row-" plus that ID lets the page find the row again.
        final TrTag tr = tr().withClasses("slightBorder", "navigation-entry")
                .attr("onclick", "showSheet('" + sheet.getId() + "')")
                .withId("nav-row-" + sheet.getId());

        for (int i = 0; i < navigationColumnHeaders.size(); i++) {
            NavigationColumnHeaderConfig navigationColumnHeader = navigationColumnHeaders.get(i);
            final NavigationCellStyle navigationCellStyle = navigationColumnHeader.getStyler();

            // retrieve the entries from the navigation row
            final Map<String, NavigationRow.Entry> entries = sheet.getNavigationRow().getEntries();

            // fill out table row based on sequence of columns in navigation
            final TdTag td = td();
            // Right-clicking the first cell toggles a bookmark; returning false from the handler
            // suppresses the browser's own context menu.
            if (i == 0) td.attr("oncontextmenu", "toggleDataSheetBookmark('" + sheet.getId() + "');return false;");
            if (entries.containsKey(navigationColumnHeader.getName())) {
                final NavigationRow.Entry cellEntry = entries.get(navigationColumnHeader.getName());

                DomContent cellValue;

                // Only plain Text content that looks numeric, such as "42" or "-3.5", is padded.
                // Tags and other text are kept as they are.
                if (cellEntry.getContent().getClass() == Text.class
                        && cellEntry.getContent().render().matches("-?\\d+.?(?:\\d+)?")) {
                    // Pads to the widest rendered entry in this column across all sheets: with a
                    // width of 3, "7" becomes "  7". A column missing from the map gets width 0,
                    // so the value is left unpadded.
                    cellValue = text(fillStringFromLeft(cellEntry.getContent().render(), maxEntryLengths.getOrDefault(navigationColumnHeader.getName(), 0)));
                } else {
                    cellValue = cellEntry.getContent();
                }

                final ATag cellValueTag = a(cellValue).withClasses("nav-link", "navigation-tile");

                // A style is applied only when the header has a styler and the entry computes a
                // non-null style from it.
                if (navigationCellStyle != null) {
                    final String style = cellEntry.computeStyle(navigationCellStyle);
                    if (style != null) {
                        cellValueTag.withStyle(style);
                    }
                }

                // Only the first column's link gets an ID, derived from the sheet ID.
                if (i == 0) {
                    cellValueTag.withId("navigation-tile-" + sheet.getId());
                }
                td.with(cellValueTag);
            }

            tr.with(td);
        }

        return tr;
    }

    /**
     * All IDs are checked before sorting, so a sheet without an ID throws and leaves the list
     * order untouched. Otherwise the list is sorted in place.
     */
    public void sortSheets(Comparator<Sheet> comparator) {
        for (Sheet sheet : sheets) {
            if (sheet.getId() == null) {
                throw new IllegalStateException( "Sheet has no ID, cannot sort sheets. This is most likely an issue in the dashboard implementation.");
            }
        }
        sheets.sort(comparator);
    }

    /**
     * Prepends spaces until the length is reached: ("7", 3) gives "  7". A string that is already
     * as long or longer is returned unchanged.
     */
    private String fillStringFromLeft(String s, int totalLength) {
        if (s.length() >= totalLength) return s;

        StringBuilder sBuilder = new StringBuilder(s);
        while (sBuilder.length() < totalLength) {
            sBuilder.insert(0, " ");
        }

        return sBuilder.toString();
    }

    /**
     * Computes if the column has data in at least one navigation row. N/A values are considered empty.
     * @param columnName Column heading of the column, e.g., "Artifact ID"
     * @return True, if at least one navigation row has data.
     */
    private boolean columnHasData(String columnName) {
        for (Sheet sheet: sheets) {
            if (sheet.getNavigationRow().getEntries().containsKey(columnName)) {
                final String content = sheet.getNavigationRow().getEntries().get(columnName).getContent().render();
                // This is a substring test, so any rendered content containing "N/A", for example
                // "<i>N/A</i>", counts as empty.
                if (!content.contains("N/A")) return true;
            }
        }
        return false;
    }

    /**
     * Both the navigation table and the settings modal use this list. Because of that, index i
     * refers to the same header in both places, which the sort buttons rely on.
     */
    private List<NavigationColumnHeaderConfig> filterApplicableNavigationColumnHeaders() {
        return navigationColumnHeaders
                .stream()
                .filter(navigationColumnHeader -> {
                    if (navigationColumnHeader.isHideIfNoData()) {
                        return this.columnHasData(navigationColumnHeader.getName());
                    }
                    return true;
                })
                .collect(Collectors.toList());
    }

    private TdTag buildNavigation() {
        final TheadTag navigationTableHead;
        // Sticky at the top of the scroll box. The box shadow paints 10 pixels of background
        // colour above the header, covering rows that scroll past the negative top offset.
        navigationTableHead = thead()
                .withStyle("position: sticky; top: -10px; background-color: var(--background-color); box-shadow: 0px -10px 0px 0px var(--background-color);");

        final TrTag navigationTableHeaderElements = tr().attr("valign", "bottom");

        final List<NavigationColumnHeaderConfig> filteredNavigationColumnHeader = filterApplicableNavigationColumnHeaders();

        // Index i is the position in the filtered list, so header cells get IDs header-table-id-0,
        // -1 and so on. The settings modal's sort buttons look them up by those IDs.
        for (int i = 0; i < filteredNavigationColumnHeader.size(); i++) {
            NavigationColumnHeaderConfig headerItem = filteredNavigationColumnHeader.get(i);

            // skip if header item is filtered or without data
            if (!headerItem.isHideIfNoData() || columnHasData(headerItem.getName())) {
                // The header name is inserted as raw HTML, so markup such as <br> in a name takes
                // effect.
                final ThTag thElement = TagCreator.th(TagCreator.rawHtml(headerItem.getName()))
                    .attr("onclick", "onColumnHeaderClicked(event.currentTarget);")
                    .attr("oncontextmenu", "onColumnHeaderRightClicked(event.currentTarget);return false;")
                    .withId("header-table-id-" + i)
                    .withClasses("navigation-header-tile", "clickable", headerItem.getAlignment().cssClass());
                navigationTableHeaderElements.with(thElement);
            }
        }

        navigationTableHead.with(navigationTableHeaderElements);

        // determine the maximum rendered length per column
        Map<String, Integer> maxEntryLengths = new HashMap<>();

        for (Sheet sheet : sheets) {
            Map<String, NavigationRow.Entry> entries = sheet.getNavigationRow().getEntries();
            for (Map.Entry<String, NavigationRow.Entry> entry : entries.entrySet()) {
                final int currentLength = entry.getValue().getContent().render().length();
                if (maxEntryLengths.containsKey(entry.getKey())) {
                    if (currentLength > maxEntryLengths.get(entry.getKey())) {
                        // override maxLength
                        maxEntryLengths.put(entry.getKey(), currentLength);
                    }
                } else {
                    maxEntryLengths.put(entry.getKey(), currentLength);
                }
            }
        }

        final TbodyTag navigationTableBody = tbody();

        // Rows follow the current order of the sheets list.
        for (Sheet sheet: sheets) {
            navigationTableBody.with(generateNavigationRow(sheet, filteredNavigationColumnHeader, maxEntryLengths));
        }

        // create navigation table
        return td()
                .withId("navigation-table")
                .withClasses("navigation-table-container", "hidden", "card-design", "scrollbox", "horizontal-resize")
                .with(table()
                    .withId("navigation-table-table")
                    .withClass("navigation-table")
                    .with(navigationTableHead, navigationTableBody));
    }

    /**
     * Builds three containers: an always-visible bar, an overhang panel and a hidden storage div.
     * Every button goes into storage, in order: back arrow, sidebar elements, sidebar modals, then
     * the fixed buttons ending with the show-more toggle.
     */
    private SpanTag getTopRightSidebar() {
        final DivTag alwaysVisible = div().withId("top-right-badges").withClasses("top-right-badges", "card-design", "hidden");
        final DivTag overhang = div().withId("top-right-badges-overhang").withClasses("card-design", "hidden");
        final DivTag itemStorage = div().withId("top-right-badges-storage").withClass("hidden");

        final SpanTag completeSidebar = span();
        completeSidebar.with(alwaysVisible, overhang, itemStorage);

        // add "back" button
        itemStorage.with(div()
                .withClasses("clickable", "unselectable", "hidden", "previous-sheet-arrow")
                .attr("onclick", "historyBackwards();")
                .with(SvgIcon.ARROW_LEFT_CIRCLE_FILL.getTag(topRightIconSize))
                .attr("tooltip", "Go back one sheet<br><code>Backspace</code>"));

        for (SidebarElement sidebarElement: sidebarElements) {
            // Elements without an icon are skipped here.
            if (sidebarElement.getIcon() == null) continue;

            itemStorage.with(
                    div()
                            .withClasses("clickable", "unselectable")
                            .attr("onclick", sidebarElement.getJs())
                            .with(sidebarElement.getIcon().getTag(topRightIconSize))
                            .attr("tooltip", sidebarElement.getTitle()));
        }
        for (Modal modal: modals) {
            // Modals not flagged for the sidebar are skipped, as are those whose sidebar element
            // has no icon.
            if (!modal.isShowInSidebar()) continue;

            final SidebarElement sidebarElement = modal.getSidebarElement();
            if (sidebarElement.getIcon() == null) continue;

            itemStorage.with(div()
                    .withClasses("clickable", "unselectable")
                    .attr("onclick", sidebarElement.getJs())
                    .with(sidebarElement.getIcon().getTag(topRightIconSize))
                    .attr("tooltip", sidebarElement.getTitle() + (modal.getToggleKey() != null ? "<br><code>" + modal.getToggleKey().replace("Key", "")
                            + "</code>" : "")));
        }

        itemStorage.with(
                div()
                        .withClasses("clickable", "unselectable")
                        .attr("onclick", "previousDisplayMode(true);")
                        .with(SvgIcon.LAYOUT_TEXT_SIDEBAR.getTag(topRightIconSize))
                        .attr("tooltip", "Toggle display mode<br><code>alt/opt + →/←</code>"),
                div()
                        .withClasses("clickable", "unselectable")
                        .attr("onclick", "openModal('settingsModal');")
                        .with(SvgIcon.GEAR_FILL.getTag(topRightIconSize))
                        .attr("tooltip", "Settings<br><code>s</code>"),
                iff(additionalInformationModalContent.size() > 0, div()
                        .withClasses("clickable", "unselectable")
                        .attr("onclick", "openModal('dashboardAdditionalInfo');")
                        .with(SvgIcon.INFO_FILL.getTag(topRightIconSize))
                        .attr("tooltip", "Additional Information<br><code>a</code>")),
                div()
                        .withClasses("clickable", "unselectable")
                        .attr("onclick", "openModal('dashboardLicenses');")
                        .with(SvgIcon.FLAG_FILL.getTag(topRightIconSize))
                        .attr("tooltip", "Dashboard Content and Code Licenses<br><code>l</code>"),
                div()
                        .withClasses("clickable", "unselectable")
                        .withId("dark-mode-switch")
                        .attr("onclick", "toggleManualDarkMode();")
                        .attr("data-svg-light-mode", SvgIcon.SUN_FILL.getTag(topRightIconSize))
                        .attr("data-svg-dark-mode", SvgIcon.MOON_FILL.getTag(20))
                        .with(SvgIcon.SUN_FILL.getTag(topRightIconSize))
                        .attr("tooltip", "Switch theme"),
                div()
                        .withId("top-right-items-show-more-storage")
                        .withClasses("clickable", "unselectable")
                        .attr("onclick", "topRightBadgesOverhangToggle();")
                        .with(SvgIcon.THREE_DOTS_VERTICAL.getTag(topRightIconSize))
        );

        return completeSidebar;
    }

    /**
     * Adds one clickable row for the element. Its cell holds the icon, or a null child when there
     * is no icon, followed by a nested cell with the bold title.
     */
    private void addSidebarElementToTable(TableTag table, SidebarElement sidebarElement) {
        table.with(tr()
                .withClasses("unselectable", "clickable")
                .attr("onclick", sidebarElement.getJs())
                .with(
                        td(
                                sidebarElement.getIcon() != null ? sidebarElement.getIcon().getTag(22) : null,
                                td()
                                        .withClass("fly-in-sidebar-text")
                                        .with(b(sidebarElement.getTitle()))
                        )
                )
        );
    }

    /**
     * The try-with-resources block closes the GZIP stream before returning, which writes its
     * trailing bytes. Reading the byte array before closing would give an incomplete stream.
     */
    private static ByteArrayOutputStream gzipCompress(String dataToBeEncoded) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
            gzipOutputStream.write(dataToBeEncoded.getBytes(StandardCharsets.UTF_8));
        }

        return byteArrayOutputStream;
    }

    /**
     * Uses the standard Base64 alphabet, which contains no quote characters, so the result fits
     * inside a single-quoted JavaScript string.
     */
    private static String base64Encode(byte[] dataToBeEncoded) {
        return Base64.getEncoder().encodeToString(dataToBeEncoded);
    }

    /**
     * With sheets, each sheet's content is compressed into a script, then the navigation cell and
     * the sheet container cell are placed side by side, followed by the top-right bar. Without
     * sheets, only the centred text and icon placeholder is produced.
     */
    private SpanTag buildSheetContents() {
        final SpanTag dashboardSheetContent = span();

        if (!sheets.isEmpty()) {
            log.info("Building [{}] content sheets", sheets.size());

            final ScriptTag sheetsScriptTag = script();
            for (Sheet sheet : sheets) {
                // Backslashes are doubled before quotes are escaped; otherwise the backslash added
                // in front of a quote would be doubled too. Line breaks and angle brackets become
                // word markers, so "a'b" becomes a\'b and "x<y" becomes xOPENTAGy.
                String key = sheet.getId()
                        .replace("\n", "LNBRK")
                        .replace("\r", "CARRET")
                        .replace("\\", "\\\\")
                        .replace("'", "\\'")
                        .replace("<", "OPENTAG")
                        .replace(">", "CLOSETAG");

                String value = sheet.getContent().render();

                try {
                    // Emits one sheetsMap.set('key', 'data') call per sheet, where data is the
                    // UTF-8 rendering gzip-compressed and Base64-encoded.
                    sheetsScriptTag.with(rawHtml("sheetsMap.set('" + key
                            + "', '" + base64Encode(gzipCompress(value).toByteArray()) + "');"));
                } catch (IOException e) {
                    throw new RuntimeException("Failed to compress and encode sheet content for sheet [" + sheet.getId() + "]", e);
                }
            }

            // The script holding the sheet data sits inside the sheet container cell.
            dashboardSheetContent.with(
                br(),
                br(),
                table().withClass("selection-sheet-table").with(
                        tr(
                                buildNavigation(),
                                td(
                                        sheetsScriptTag
                                ).withClass("right-sheet").withId("sheet-container")
                        )
                ),
                br(),
                getTopRightSidebar()
            );
        } else {
            log.warn("Dashboard has no data sheets");

            // placeholder shown when there are no sheets
            final String emptyDashboardPlaceholder = "<span " +
                    "style=\"position: absolute; left: calc(50% - " + emptyDashboardTextSize + "px); top: calc(50% - 150px); font-size: 20px; font-weight: 500;\">" +
                    emptyDashboardText +
                    "</span>" + emptyDashboardIcon;

            dashboardSheetContent.with(rawHtml(emptyDashboardPlaceholder));
        }

        return dashboardSheetContent;
    }

    /**
     * Collects distinct non-null paragraph identifiers over all sheets, in first-seen order; the
     * list lookup keeps duplicates out.
     */
    public List<String> getSheetParagraphTitles() {
        List<String> titles = new ArrayList<>();
        for (Sheet sheet: sheets) {
            for (SheetParagraph paragraph: sheet.getParagraphs()) {
                if (paragraph.getIdentifier() != null && !titles.contains(paragraph.getIdentifier())) {
                    titles.add(paragraph.getIdentifier());
                }
            }
        }
        return titles;
    }

    /**
     * Same walk for the secure identifiers. The settings modal pairs this list with the plain
     * identifiers by index.
     */
    private List<String> getSecureSheetParagraphTitles() {
        List<String> titles = new ArrayList<>();
        for (Sheet sheet: sheets) {
            for (SheetParagraph paragraph: sheet.getParagraphs()) {
                if (paragraph.getSecureIdentifier() != null && !titles.contains(paragraph.getSecureIdentifier())) {
                    titles.add(paragraph.getSecureIdentifier());
                }
            }
        }
        return titles;
    }

    /**
     * Writes the onOpenModalScripts object first, then the settings, license and
     * additional-information modals, then each non-null custom modal in list order.
     */
    private SpanTag buildModals() {
        final Modal settingsModal = buildSettingsModal();

        final Modal licenseModal = new Modal();
        licenseModal.setId("dashboardLicenses");
        licenseModal.setTitle("Dashboard Content and Code Licenses");
        licenseModal.setShowInSidebar(false);
        // The L key toggles this modal; it is kept out of the sidebar because the top-right bar
        // has its own fixed license button.
        licenseModal.setToggleKey("KeyL");
        licenseModal.setToggleKeyActive(true);
        licenseModal.setSize(Modal.Size.LARGE);
        licenseModal.with(br());

        for (Map.Entry<String, String> license : getApplicableLicenseNotices().entrySet()) {
            // Each applicable notice becomes a heading plus its text inserted as raw HTML, with
            // every newline turned into <br>.
            licenseModal.with(h2(license.getKey())).with(rawHtml(String.valueOf(license.getValue()).replace("\n", "<br>"))).with(br(), br());
        }

        final Modal dashboardAdditionalInfoModal = new Modal();
        dashboardAdditionalInfoModal.setId("dashboardAdditionalInfo");
        dashboardAdditionalInfoModal.setTitle("Additional Information");
        dashboardAdditionalInfoModal.setShowInSidebar(false);
        // The A key toggles this modal. It is always rendered, even when it has no content, though
        // its button only appears when content exists.
        dashboardAdditionalInfoModal.setToggleKey("KeyA");
        dashboardAdditionalInfoModal.setToggleKeyActive(true);
        dashboardAdditionalInfoModal.setSize(Modal.Size.LARGE);

        for (DomContent domContent : additionalInformationModalContent) {
            dashboardAdditionalInfoModal.with(domContent);
        }

        final SpanTag modalsTag = span();
        modalsTag.with(script("const onOpenModalScripts={};"));
        modalsTag.with(settingsModal.generateContent());
        modalsTag.with(licenseModal.generateContent());
        modalsTag.with(dashboardAdditionalInfoModal.generateContent());

        final List<DivTag> otherModalContents = new ArrayList<>();
        for (Modal modal : modals) {
            if (modal == null) continue;

            log.debug("Adding custom modal [{}]", modal.getTitle());
            otherModalContents.add(modal.generateContent());
        }
        otherModalContents.forEach(modalsTag::with);

        return modalsTag;
    }

    /**
     * Builds the Display Settings modal from several parts: sort buttons per shown column, content
     * visibility switches, navigation filter controls, a copy button and a keyboard notes section.
     */
    private Modal buildSettingsModal() {
        // navigation sort buttons
        final DivTag displaySettingsSortingButtons = div().withStyle("display:inline;");
        displaySettingsSortingButtons.with(b("Navigation sorting"), br());
        final List<NavigationColumnHeaderConfig> filteredNavigationColumnHeader = filterApplicableNavigationColumnHeaders();

        for (int i = 0; i < filteredNavigationColumnHeader.size(); i++) {
            final NavigationColumnHeaderConfig headerItem = filteredNavigationColumnHeader.get(i);

            // skip if header item is filtered or without data
            if (!headerItem.isHideIfNoData() || columnHasData(headerItem.getName())) {
                // Removes <br> and a hyphen just before it from the button label, so
                // "Artifact-<br>ID" becomes "ArtifactID" and "Last<br>Update" becomes
                // "LastUpdate".
                String actualItemWithoutBr = headerItem.getName().replaceAll("-?<br>", "");
                displaySettingsSortingButtons.with(button(actualItemWithoutBr)
                        .withId("header-table-sort-" + i)
                        .withClasses("btn", "btn-secondary", "btn-sm", "header-table-sort")
                        .attr("onclick", "onColumnHeaderClicked(document.getElementById('header-table-id-" + i + "'))")
                );
            }
        }

        // data-sheet content visibility toggles
        final List<String> visibilityToggleDataLabels = getSheetParagraphTitles();
        // Labels and identifiers are read with the same index. The two lists only line up when
        // each paragraph identifier pairs with exactly one secure identifier.
        final List<String> visibilityToggleDataIdentifiers = getSecureSheetParagraphTitles();

        final DivTag displaySettingsContentToggles = div().withStyle("display:inline;");
        displaySettingsContentToggles.with(b("Data-Sheet content visibility"));

        // fill content toggles with data
        final ScriptTag dataVisibilityToggleIdentifiers = script().with(rawHtml("const visibilityToggleDataIdentifiers = [];"));

        for (int i = 0; i < visibilityToggleDataIdentifiers.size(); i++) {
            final String dataToggleIdentifier = "data-sheet-content-toggle-" + visibilityToggleDataIdentifiers.get(i);
            dataVisibilityToggleIdentifiers.with(rawHtml("visibilityToggleDataIdentifiers.push('" + dataToggleIdentifier + "');"));

            // Each switch starts checked and, when clicked, calls toggleDataSheetContentVisibility
            // with the secure identifier.
            displaySettingsContentToggles.with(div().withClass("form-check form-switch").with(
                    input()
                            .withClass("form-check-input")
                            .withType("checkbox")
                            .withId(dataToggleIdentifier)
                            .attr("onclick", "toggleDataSheetContentVisibility('" + visibilityToggleDataIdentifiers.get(i) + "', true);")
                            .attr("checked"),
                    label(visibilityToggleDataLabels.get(i))
                            .withClass("form-check-label")
                            .attr("for", dataToggleIdentifier)
            ));
        }

        // navigation filter
        final SpanTag displaySettingsFiltersList = span()
                .with(
                        b("Navigation Filters"),
                        br(),
                        span("+")
                                .withClasses("badge", "badge-primary", "clickable")
                                .withStyle("margin-bottom:5px")
                                .attr("onclick", "addFilter('','','')"),
                        iff(!navigationFilterTemplates.isEmpty(),
                                join(each(navigationFilterTemplates,
                                        e -> span("+ " + e.getKey())
                                                .withClasses("badge", "badge-secondary", "clickable")
                                                .attr("onclick", "createFilterFromGETValue('" + e.getValue().stream().map(NavigationFilter::toString).collect(Collectors.joining(",")) + "');")
                                ))
                        ),
                        span("Clear All")
                                .withId("display-filter-clear-filters")
                                .withClasses("badge", "badge-danger", "clickable", "hidden")
                                .withStyle("margin-bottom:5px")
                                .attr("onclick", "clearAllFilters();"),
                        br(),
                        div().withId("display-filter-listing").withClasses("card", "card-margin", "card-noflex", "hidden"),
                        br(),
                        script("const FILTER_OPERATIONS = [\"" + String.join("\", \"", FILTER_OPERATIONS) + "\"];")
                );

        // copy all data-Sheet names to clipboard
        final SpanTag copyAllSheetNamesToClipboard = span().with(
                b("Copy content"),
                br(),
                span("Copy shown " + contentSheetEntryNames[1])
                        .withClasses("badge", "badge-primary", "clickable")
                        .attr("onclick", "copyContentSheetNames();this.innerHTML='Copied!';setTimeout(() => { this.innerHTML='Copy shown " + contentSheetEntryNames[1] + "'; }, 1400);")
        );

        // extra notes
        final SpanTag displaySettingsHints = span().with(
                b("Notes"),
                br(),
                i(join(
                        "Press ", code("esc"), " to close any modal.", br(),
                        "Use ", code("alt"), "/", code("opt"), " + ", code("↑"), "/", code("↓"), " to navigate through the data sheets.", br(),
                        "Use ", code("alt"), "/", code("opt"), " + ", code("→"), "/", code("←"), " to switch between display modes (content sheets/navigation).", br(),
                        "Use ", code("alt"), "/", code("opt"), " + ", code("s"), " to create a new sheet content search filter.", br(),
                        "Hold the ", code("alt"), " key to keep a tooltip static when moving the cursor.", br(),
                        "Right-click the data sheet ID in the navigation to bookmark the data sheet.", br(),
                        "The current display settings will be restored on reloading the page.", br(),
                        "The navigation table headers can be left-clicked to sort the navigation.", br(),
                        "The navigation table headers can be right-clicked to create new filters."
                        )
                )
        );

        final Modal settingsModal = new Modal();
        settingsModal.setId("settingsModal");
        settingsModal.setTitle("Display Settings");
        settingsModal.setToggleKey("KeyS");
        // The S toggle key is stored but inactive for this modal.
        settingsModal.setToggleKeyActive(false);
        settingsModal.setSvgIcon(SvgIcon.GEAR_FILL);
        // The script declaring the visibility identifiers is placed first, ahead of the controls
        // inside the modal.
        settingsModal.with(
                dataVisibilityToggleIdentifiers,
                displaySettingsSortingButtons,
                br(),
                br(),
                displaySettingsFiltersList,
                displaySettingsContentToggles,
                br(),
                copyAllSheetNamesToClipboard,
                br(),
                br(),
                displaySettingsHints
        );

        return settingsModal;
    }

    /**
     * Keeps the notices whose condition holds now, in list order, keyed by title. When two share a
     * title, the first content is kept with " - duplicate" appended.
     */
    private Map<String, String> getApplicableLicenseNotices() {
        return dashboardLicenseNotices.stream()
                .filter(e -> e.applies(this))
                .collect(Collectors.toMap(DashboardLicenseNotice::getTitle, DashboardLicenseNotice::getContent, (u, v) -> u + " - duplicate", LinkedHashMap::new));
    }

    /**
     * Writes the applicable notices as a JSON object assigned to licenseMap, wrapped between
     * START-LICENSE-MAP and END-LICENSE-MAP comment markers. JSONObject quotes and escapes the
     * strings.
     */
    private void addLicensesToScriptTag(ScriptTag scriptTag) {
        final Map<String, String> licenses = getApplicableLicenseNotices();
        scriptTag.with(rawHtml("let licenseMap = \n/*START-LICENSE-MAP*/\n" + new JSONObject(licenses) + "\n/*END-LICENSE-MAP*/\n;"));
        log.debug("License texts added: {}", licenses.keySet());
    }

    /**
     * Creates missing parent directories, writes the doctype, then streams the generated tree into
     * the file. Finally it logs the size in megabytes.
     */
    public void generateIntoFile(File outputFile) throws IOException {
        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }
        final FileAppendable writer = new FileAppendable(outputFile, StandardCharsets.UTF_8, true);

        writer.append("<!DOCTYPE html>");

        final HtmlTag generated = generate();
        log.debug("Writing generated dashboard to {}", outputFile.getAbsolutePath());
        // renderModel writes the HTML straight into the appendable instead of building one large
        // string first.
        generated.renderModel(writer, null);

        writer.append("\n");
        writer.flush();
        writer.close();

        // The size comes from the file length; 1,234,567 bytes logs as 1.23.
        log.info("Done generating dashboard with size [{} MB]", getStringMBSize(outputFile.length()));
    }

    /**
     * Generates a dashboard object and returns its reference. The dashboard can be then serialized into a file.
     * @return The generated dashboard object
     */
    public HtmlTag generate() throws IOException {
        // Builds the head, then the sheet content, closing scripts and body, and returns the root
        // html tag without writing it anywhere.
        log.info("Generating dashboard [{}] version [{}]", getTitle(), getVersion());

        // dashboard head
        final HeadTag dashboardHead = head();
        dashboardHead.with(
                meta().withCharset("utf-8"),
                iff(title != null, title().with(text(title))),
                iff(description != null, meta().withName("description").withContent(description)),
                iff(!keywords.isEmpty(), meta().withName("keywords").withContent(String.join(", ", keywords))),
                iff(author != null, meta().withName("author").withContent(author)),
                meta().withName("viewport").withContent("width=device-width, initial-scale=1.0"),
                iff(favicon != null, favicon)
        );

        // Library files come after the meta tags, so the charset meta stays first in the head.
        addLibraryFilesToHead(dashboardHead);

        final SpanTag dashboardSheetContent = buildSheetContents();

        final ScriptTag finalScripts = script()
                .with(
                        rawHtml("\nhideRequiredSheetParagraphs(true);\n" +
                                "checkForTableRowsSortedInit();\n" +
                                "var viewedSheet = findGetParameter('sheet');\n" +
                                "isFirstSheet = true;\n"),
                        !sheets.isEmpty() ?
                            rawHtml("let defaultSheet = '" + sheets.get(0).getId() + "';\n")
                        :
                            rawHtml("let defaultSheet = '';\n"),
                        rawHtml("async function showFirstSheet() {\n" +
                                "    if (viewedSheet != null && viewedSheet.length > 0) {\n" +
                                "        showSheet(viewedSheet.replaceAll('_', '-'));\n" +
                                "    }"),
                        !sheets.isEmpty() ?
                                rawHtml("    else {" +
                                        "        setDisplayMode(0);\n" +
                                        "    }\n") :
                                rawHtml("\n"),
                        rawHtml("}\n" +
                                "setTimeout(function() { showFirstSheet(); }, 100);\n" +
                                "isFirstSheet = false;\n" +
                                "updateUrl = true;\n" +
                                "let modalsToClose = document.getElementsByClassName('modal');\n" +
                                "window.onclick = function(event) {\n" +
                                "    if (modalsToClose == null) return;\n" +
                                "    for (let i = 0; i < modalsToClose.length; i++) {\n" +
                                "        if (event.target == modalsToClose[i]) {\n" +
                                "            closeAllModals();\n" +
                                "        }\n" +
                                "    }\n" +
                                "}\n" +
                                "const removeChartJsDisplayBlock = document.getElementsByClassName('chart-js-remove-display-block');\n" +
                                "for (var index = 0; index < removeChartJsDisplayBlock.length; index++) {\n" +
                                "    removeChartJsDisplayBlock[index].style.removeProperty('display');\n" +
                                "    removeChartJsDisplayBlock[index].style.removeProperty('box-sizing');\n" +
                                "}\n" +
                                "function removeOnLoadFunction() {\n" +
                                "    var removeOnLoad = document.getElementsByClassName('remove-on-load');\n" +
                                "    for (var index = 0; index < removeOnLoad.length; index++) {\n" +
                                "        removeOnLoad[index].parentNode.removeChild(removeOnLoad[index]);\n" +
                                "    }\n" +
                                "}\n" +
                                "setTimeout(function() { removeOnLoadFunction(); }, 100);\n" +
                                "function onFilterApplied() {" + onFilterApplied + "}\n" +
                                "function onThemeChanged(darkMode) {" + onThemeChange + "}")
                );

        // Licenses are appended to the same closing script after the generated functions.
        addLicensesToScriptTag(finalScripts);

        // show the loading animation and hide the notice about disabled JS
        final ScriptTag onInitScripts = script("document.getElementById('loading-animation').style.display='block';\n" +
                "document.getElementById('js-is-disabled').style.display='none';\n");

        final BodyTag dashboardBody = body();
        dashboardBody.with(
                div()
                        .withClasses("spinner-grow", "text-primary", "remove-on-load")
                        .withId("loading-animation")
                        .attr("role", "status")
                        .withStyle("display:none;position:absolute;top:49vh;left:49vw;width:50px;height:50px;color:var(--strong-blue);"),
                span("Please enable JS to use this document")
                        .withId("js-is-disabled")
                        .withStyle("display:block;position:absolute;top:40vh;left:40vw;font-size:20px;color:var(--strong-red);border: 2px solid var(--strong-red);border-radius:5px;padding:8px;"),
                onInitScripts,
                div().withClass("main-container").withStyle("margin-top: 20px; margin-left: 30px").with(
                        span(
                            span(title != null ? title : "Dashboard").withId("dashboard-title").withClass("primary-header"),
                            span(br()).withClass("hidden-on-desktop"),
                            span().withClass("hidden-on-mobile").withStyle("margin-left: 5px;"),
                            iffElse(subtitle != null, span(subtitle).withId("dashboard-subtitle").withStyle("margin-left:6px;"), span().withId("dashboard-subtitle"))
                        ).withId("dashboard-full-title"),
                        dashboardSheetContent,
                        div().withClass("bottom-left-badges").with(
                                a()
                                        .withClasses("badge", "badge-primary")
                                        .withStyle("color:var(--text-color-white);")
                                        .withHref("http://www.vendor.example/")
                                        .withTarget("vendor")
                                        .with(span("Powered by {vendor}")),
                                iff(version != null, div(version).withClasses("badge", "badge-secondary")),
                                div().withClasses("badge", "badge-secondary").withText("Generated " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())),
                                each(additionalBottomLeftBadges, (badge) -> badge)
                        )
                ),
                buildModals(),
                finalScripts,
                iff(additionalContent.getNumChildren() > 0, additionalContent)
        );

        return html().withLang("en-US").with(dashboardHead, dashboardBody);
    }

    /**
     * Counts UTF-8 bytes and divides by 1,000,000, rounding to two decimals: 2,500,000 bytes gives
     * "2.5".
     */
    private String getStringMBSize(String s) {
        return String.valueOf(Math.round((s.getBytes(StandardCharsets.UTF_8).length / 1000000.0) * 100.0) / 100.0);
    }

    private String getStringMBSize(long s) {
        return String.valueOf(Math.round((s / 1000000.0) * 100.0) / 100.0);
    }

    /**
     * Returns the file from a class loader as stream. One must not forget to close the stream!
     * @param loadingClass Base class for the class loader to load the resource
     * @param filename Filename of the resource
     * @return The file as stream
     */
    private static InputStream getFileFromResourceAsStream(Class<?> loadingClass, String filename) {
        // The path is resolved from the class path root through the class loader, and a missing
        // resource yields null.
        return loadingClass.getClassLoader().getResourceAsStream(filename);
    }

    /**
     * Returns the resource's lines decoded as UTF-8, with line terminators dropped; callers rejoin
     * them with "\n". A missing resource throws FileNotFoundException, and the stream is closed by
     * the try block in every case.
     */
    public static List<String> readResourceAsStringList(Class<?> loadingClass, String filename) throws IOException {
        try (final InputStream inputStream = getFileFromResourceAsStream(loadingClass, filename)) {

            if (inputStream == null) {
                throw new FileNotFoundException("File not found: " + filename);
            }

            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            final List<String> lines = new ArrayList<>();

            String line = reader.readLine();
            while (line != null) {
                lines.add(line);
                line = reader.readLine();
            }
            return lines;
        }
    }

    /**
     * Plain substring replacements applied anywhere in the text, plain words included. "<img
     * onerror=x>" becomes "&lt;img _onerror=x>", and the word "onload" in a sentence becomes
     * "_onload".
     */
    public static String attemptEscapeScripts(String rawHtml) {
        return rawHtml
                .replace("onload", "_onload")
                .replace("onerror", "_onerror")
                .replace("<input", "&lt;input")
                .replace("</input", "&lt;/input")
                .replace("<img", "&lt;img")
                .replace("</img", "&lt;/img")
                .replace("<iframe", "&lt;iframe")
                .replace("</iframe", "&lt;/iframe")
                .replace("<script", "&lt;script")
                .replace("</script", "&lt;/script")
                ;
    }

    /**
     * Header line: group 1 holds the hashes and group 2 the text, so "## Setup" gives "##" and
     * "Setup".
     */
    private static final Pattern MD_HEADER_PATTERN = Pattern.compile("^ ?(#+) ?(.+) ?$");
    /**
     * Link: group 1 is the whole "[text](href)", group 2 the text and group 3 the href.
     */
    private static final Pattern MD_LINK_PATTERN = Pattern.compile("(\\[([^\\[\\]]+)]\\(([^()]+)\\))");
    /**
     * List item: one of *, - or + not followed by another of them, so "- item" gives "item" while
     * "--" does not match.
     */
    private static final Pattern MD_UL_PATTERN = Pattern.compile("^ ?[*\\-+](?![*\\-+]) ?(.+)$");
    private static final Pattern MD_CODE_PATTERN = Pattern.compile("(`([^`]+)`)");
    /**
     * Bold: text between runs of asterisks, with group 1 holding the whole "**bold**".
     */
    private static final Pattern MD_BOLD_PATTERN = Pattern.compile("(\\*+([^*]+)\\*+)");

    /**
     * Converts a subset of Markdown (headers, lists, links, code and bold text) to HTML.
     * @param markdown Markdown text
     * @param linkTarget HTML link target
     * @return SpanTag of markdown-converted HTML content
     */
    public static SpanTag markdownToHtml(String markdown, String linkTarget) {
        // Null input yields an empty span rather than an exception.
        if (markdown == null) return span();
        final SpanTag markdownContent = span();

        try {
            // Two spaces before a newline become a blank line. Lines are split on a real newline
            // or a literal backslash-n, each optionally followed by a real or literal carriage
            // return.
            String[] lines = markdown.replaceAll(" {2}\n", "\n\n").split("(\n|\\\\n)(\r|\\\\r)?");

            UlTag currentUlList = null;
            boolean lastLineWasHeader = false;
            boolean lastLineWasEmpty = false;

            for (int i = 0; i < lines.length; i++) {
                // Escaped quotes written as backslash-quote are turned back into plain quotes.
                lines[i] = lines[i].replace("\\\"", "\"");

                // empty line
                if ((lines[i].isEmpty() || lines[i].matches(" +")) && currentUlList == null && i + 1 < lines.length && !lastLineWasHeader) {
                    markdownContent.with(br());
                    lastLineWasEmpty = true;
                } else {
                    // A single space separates consecutive lines; the last line gets none.
                    if (i + 1 < lines.length) markdownContent.with(text(" "));

                    // matcher to detect headers
                    final Matcher headerMatcher = MD_HEADER_PATTERN.matcher(lines[i]);
                    // check if Header and add to div, else add simple fragment
                    if (headerMatcher.matches()) {
                        // A header preceded by a blank line gets an extra <br> above it.
                        if (lastLineWasEmpty) markdownContent.with(br());

                        final int headerSize = headerMatcher.group(1).length();
                        final String headerText = headerMatcher.group(2);

                        // One to four hashes map to h2 through h5, so "# Title" becomes h2. Five
                        // or more hashes add nothing but still count as a header line.
                        if (headerSize == 1) markdownContent.with(h2(headerText));
                        else if (headerSize == 2) markdownContent.with(h3(headerText));
                        else if (headerSize == 3) markdownContent.with(h4(headerText));
                        else if (headerSize == 4) markdownContent.with(h5(headerText));
                        lastLineWasHeader = true;
                    } else {
                        // is list or paragraph
                        ContainerTag content = markdownContent;
                        final Matcher ulMatcher = MD_UL_PATTERN.matcher(lines[i]);
                        final boolean ulMatches = ulMatcher.matches();
                        // The first non-list line after list items appends the finished list
                        // before this line's own content.
                        if (!ulMatches && currentUlList != null) {
                            content.with(currentUlList);
                            currentUlList = null;
                        } else if (ulMatches) {
                            // A list line keeps only its item text and is written into the open
                            // list, which is created on the first item.
                            lines[i] = ulMatcher.group(1);
                            if (currentUlList == null) currentUlList = ul();
                            content = currentUlList;
                        }

                        final Matcher linkMatcher = MD_LINK_PATTERN.matcher(lines[i]);
                        final Map<String, ATag> links = new HashMap<>();
                        // Each full link match is mapped to its ready-made anchor, with the target
                        // applied when one is given.
                        while (linkMatcher.find()) {
                            final String entireMatch = linkMatcher.group(1);
                            final String linkText = linkMatcher.group(2);
                            final String linkHref = linkMatcher.group(3);

                            ATag aTag = a(linkText).withHref(linkHref);
                            if (linkTarget != null) aTag.withTarget(linkTarget);

                            links.put(entireMatch, aTag);
                        }

                        final Matcher codeMatcher = MD_CODE_PATTERN.matcher(lines[i]);
                        final Map<String, CodeTag> code = new HashMap<>();
                        // Each full backtick match maps to a code tag with the inner text.
                        while (codeMatcher.find()) {
                            final String entireMatch = codeMatcher.group(1);
                            final String codeText = codeMatcher.group(2);

                            code.put(entireMatch, code(codeText));
                        }

                        final Matcher boldMatcher = MD_BOLD_PATTERN.matcher(lines[i]);
                        final Map<String, BTag> bold = new HashMap<>();
                        while (boldMatcher.find()) {
                            final String entireMatch = boldMatcher.group(1);
                            final String boldText = boldMatcher.group(2);

                            bold.put(entireMatch, b(boldText));
                        }

                        // split text into chars
                        final char[] chars = lines[i].toCharArray();
                        final SpanTag currentLineTag = span();

                        String checkBuffer = "";
                        int codeTickCount = 0;
                        boolean isInsideBold = false;

                        for (int j = 0; j < chars.length; j++) {
                            if (chars[j] == '`') codeTickCount += 1;

                            // A '[' on a line that has links flushes the buffer, so a link match
                            // starts at the bracket.
                            if (!links.isEmpty() && chars[j] == '[') {
                                currentLineTag.with(rawHtml(checkBuffer));
                                checkBuffer = "";
                            } else if (!code.isEmpty() && codeTickCount % 2 == 1 && chars[j] == '`') {
                                currentLineTag.with(rawHtml(checkBuffer));
                                checkBuffer = "";
                            } else if (chars[j] == '*' && chars.length > j + 1 && chars[j + 1] != '*' && !isInsideBold) {
                                isInsideBold = true;
                                currentLineTag.with(rawHtml(checkBuffer.replaceAll("\\*$", "")));
                                checkBuffer = "*";
                            } else if (chars[j] == '*' && chars.length > j + 1 && chars[j + 1] != '*' && isInsideBold) {
                                isInsideBold = false;
                            }

                            checkBuffer = checkBuffer + chars[j];

                            if (links.containsKey(checkBuffer)) {
                                // Only reached when the key exists, so the stored tag is emitted.
                                currentLineTag.with(links.getOrDefault(checkBuffer, a(checkBuffer).withStyle("color:red;")));
                                checkBuffer = "";
                            }
                            if (code.containsKey(checkBuffer)) {
                                currentLineTag.with(code.getOrDefault(checkBuffer, code(checkBuffer).withStyle("color:red;")));
                                checkBuffer = "";
                            }
                            if (bold.containsKey(checkBuffer)) {
                                currentLineTag.with(bold.getOrDefault(checkBuffer, b(checkBuffer).withStyle("color:red;")));
                                checkBuffer = "";
                            }
                        }
                        // Remaining text after the last match is emitted as raw HTML.
                        if (!checkBuffer.isEmpty()) {
                            currentLineTag.with(rawHtml(checkBuffer));
                        }

                        // Lines with output go into the paragraph span, or into a list item when a
                        // list is open.
                        if (currentLineTag.getNumChildren() > 0) {
                            if (content instanceof SpanTag) {
                                content.with(currentLineTag);
                            } else {
                                content.with(li(currentLineTag));
                            }
                        }
                        lastLineWasHeader = false;
                        lastLineWasEmpty = false;
                    }
                }
            }

            // A list still open at the end is appended only when it holds items.
            if (currentUlList != null && currentUlList.getNumChildren() > 0) {
                markdownContent.with(currentUlList);
            }
        } catch (Exception ignored) {
            // no error message needed, escape any failure
        }
        return markdownContent;
    }

    // dashboard filter

    private static final String[] FILTER_OPERATIONS = new String[] { "contains", "not contains", "equal", "not equal", "larger", "larger/equal", "smaller/equal", "smaller" };

    /**
     * Each constant carries the same string the page script uses for that operation.
     */
    public enum FilterOperation {
        CONTAINS("contains"),
        NOT_CONTAINS("not contains"),
        EQUALS("equal"),
        NOT_EQUALS("not equal"),
        LARGER("larger"),
        SMALLER("smaller"),
        LARGER_EQUALS("larger/equal"),
        SMALLER_EQUALS("smaller/equal");

        public final String name;

        FilterOperation(String name) {
            this.name = name;
        }
    }

    public static class NavigationFilter {
        private String column;
        private FilterOperation operation;
        private String value;

        private NavigationFilter() {}

        @Override
        public String toString() {
            // Serialises as column;operation;value: column "Artifact ID", CONTAINS and "core" give
            // "Artifact ID;contains;core".
            return column + ";" + operation.name + ";" + value;
        }
    }

    public static class NavigationFilterBuilder {
        /**
         * One filter per builder, filled in place by the setters.
         */
        private final NavigationFilter filter = new NavigationFilter();

        private NavigationFilterBuilder() {}

        public NavigationFilterBuilder column(String column) {
            this.filter.column = column;
            return this;
        }

        public NavigationFilterBuilder operation(FilterOperation operation) {
            this.filter.operation = operation;
            return this;
        }

        public NavigationFilterBuilder value(Object value) {
            // Stores the value's string form; a null value throws NullPointerException.
            this.filter.value = value.toString();
            return this;
        }

        /**
         * Returns the builder's single instance, so setter calls after build also change the
         * filter already returned.
         */
        public NavigationFilter build() {
            return this.filter;
        }
    }

    public static NavigationFilterBuilder navigationFilterBuilder() {
        return new NavigationFilterBuilder();
    }

    /**
     * Pairs a title and license text with a condition evaluated against the dashboard at
     * generation time.
     */
    private static class DashboardLicenseNotice {
        private final String title;
        private final String content;
        private final Function<Dashboard, Boolean> includeCondition;

        private DashboardLicenseNotice(String title, String content, Function<Dashboard, Boolean> includeCondition) {
            this.title = title;
            this.content = content;
            this.includeCondition = includeCondition;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public Function<Dashboard, Boolean> getIncludeCondition() {
            return includeCondition;
        }

        /**
         * The condition's Boolean result is unboxed, so a lambda returning null throws
         * NullPointerException.
         */
        public boolean applies(Dashboard dashboard) {
            return includeCondition.apply(dashboard);
        }
    }

    // getters and setters

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the array itself, so changing its elements changes the labels used later.
     */
    public String[] getContentSheetEntryNames() {
        return contentSheetEntryNames;
    }

    public LinkTag getFavicon() {
        return favicon;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public List<Modal> getModals() {
        return modals;
    }

    public List<SidebarElement> getSidebarElements() {
        return sidebarElements;
    }

    public List<NavigationColumnHeaderConfig> getNavigationColumnHeaders() {
        return navigationColumnHeaders;
    }

    public SpanTag getAdditionalContent() {
        return additionalContent;
    }

    public List<DomContent> getAdditionalBottomLeftBadges() {
        return additionalBottomLeftBadges;
    }

    public List<DomContent> getAdditionalInformationModalContent() {
        return additionalInformationModalContent;
    }

    public boolean isEnableChartJs() {
        return enableChartJs;
    }

    public List<DashboardLicenseNotice> getDashboardLicenseNotices() {
        return dashboardLicenseNotices;
    }

    public int getTopRightIconSize() {
        return topRightIconSize;
    }

    public Map<String, List<NavigationFilter>> getNavigationFilterTemplates() {
        return navigationFilterTemplates;
    }

    public StringBuilder getOnFilterApplied() {
        return onFilterApplied;
    }

    public StringBuilder getOnThemeChange() {
        return onThemeChange;
    }

    public String getEmptyDashboardText() {
        return emptyDashboardText;
    }

    public int getEmptyDashboardTextSize() {
        return emptyDashboardTextSize;
    }

    public String getEmptyDashboardIcon() {
        return emptyDashboardIcon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setAuthorUrl(String authorUrl) {
        this.authorUrl = authorUrl;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Index 1 is read as the plural label, so the array needs at least two elements.
     */
    public void setContentSheetEntryNames(String[] contentSheetEntryNames) {
        this.contentSheetEntryNames = contentSheetEntryNames;
    }

    public void setFavicon(LinkTag favicon) {
        this.favicon = favicon;
    }

    /**
     * Writes the same field as setChartJsEnabled.
     */
    public void setEnableChartJs(boolean enableChartJs) {
        this.enableChartJs = enableChartJs;
    }

    public void setEmptyDashboardText(String emptyDashboardText) {
        this.emptyDashboardText = emptyDashboardText;
    }

    /**
     * Pixel offset used in the placeholder's left calc expression.
     */
    public void setEmptyDashboardTextSize(int emptyDashboardTextSize) {
        this.emptyDashboardTextSize = emptyDashboardTextSize;
    }

    public void setEmptyDashboardIcon(String emptyDashboardIcon) {
        this.emptyDashboardIcon = emptyDashboardIcon;
    }

}
