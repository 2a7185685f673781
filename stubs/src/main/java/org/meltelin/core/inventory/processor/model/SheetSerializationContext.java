package org.meltelin.core.inventory.processor.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Stand-in for the maker's inventory model library (outside code that cannot be had): the column
 * layout of one sheet as it is written. It starts with the attributes of the sheet's rows (
 * {@code Id} first) and is reshaped by removing, renaming, combining and moving columns; the rows
 * themselves are not changed. Columns that are not present are left alone by every operation but
 * {@link #insertAttribute(String)}.
 */
public class SheetSerializationContext {

    private final List<String> columns;

    /** Cell value of the renamed and combined columns; other columns show the attribute itself. */
    private final Map<String, Function<AbstractModelBase, String>> sources = new HashMap<>();

    public SheetSerializationContext(Collection<? extends AbstractModelBase> rows) {
        this.columns = defaultColumns(rows);
    }

    /**
     * The attributes of the rows in the order they first occur, {@code Id} first if present.
     */
    private static List<String> defaultColumns(Collection<? extends AbstractModelBase> rows) {
        final Set<String> keys = new LinkedHashSet<>();
        for (AbstractModelBase row : rows) {
            keys.addAll(row.getAttributes());
        }
        final List<String> columns = new ArrayList<>();
        if (keys.remove("Id")) {
            columns.add("Id");
        }
        columns.addAll(keys);
        return columns;
    }

    public List<String> getColumns() {
        return columns;
    }

    /**
     * The text of the column for the row.
     */
    public String valueOf(AbstractModelBase row, String column) {
        return sourceOf(column).apply(row);
    }

    private Function<AbstractModelBase, String> sourceOf(String column) {
        return sources.getOrDefault(column, row -> row.get(column));
    }

    public void removeAttribute(String attribute) {
        columns.remove(attribute);
    }

    public void removeAttributeStartingWith(String prefix) {
        columns.removeIf(c -> c.startsWith(prefix));
    }

    public void renameAttribute(String attribute, String newName) {
        renameAttribute(attribute, newName, false);
    }

    /**
     * Renames a column in place. If a column with the new name exists already, it is replaced when
     * {@code replaceExisting} is set; otherwise nothing changes.
     */
    public void renameAttribute(String attribute, String newName, boolean replaceExisting) {
        if (!columns.contains(attribute) || attribute.equals(newName)) {
            return;
        }
        if (columns.contains(newName)) {
            if (!replaceExisting) {
                return;
            }
            columns.remove(newName);
        }
        sources.put(newName, sourceOf(attribute));
        columns.set(columns.indexOf(attribute), newName);
    }

    /**
     * Joins the texts of two columns (the non-empty ones, separated by the delimiter) into the
     * target column, which takes the place of the first of the two; the two are removed.
     */
    public void combineAttributes(String first, String second, String target, String delimiter) {
        if (!columns.contains(first) && !columns.contains(second)) {
            return;
        }
        final Function<AbstractModelBase, String> firstSource = sourceOf(first);
        final Function<AbstractModelBase, String> secondSource = sourceOf(second);
        final boolean hasFirst = columns.contains(first);
        final boolean hasSecond = columns.contains(second);
        sources.put(target, row -> {
            final String a = hasFirst ? firstSource.apply(row) : null;
            final String b = hasSecond ? secondSource.apply(row) : null;
            if (a == null || a.isEmpty()) {
                return b;
            }
            if (b == null || b.isEmpty()) {
                return a;
            }
            return a + delimiter + b;
        });
        final List<String> combined = new ArrayList<>();
        for (String column : columns) {
            if (column.equals(first) || column.equals(second)) {
                if (!combined.contains(target)) {
                    combined.add(target);
                }
            } else if (!column.equals(target)) {
                combined.add(column);
            }
        }
        columns.clear();
        columns.addAll(combined);
    }

    /**
     * Adds the column at the end unless it is present.
     */
    public void insertAttribute(String attribute) {
        if (!columns.contains(attribute)) {
            columns.add(attribute);
        }
    }

    /**
     * Moves the column to the position of the anchor column plus the offset (1 = right after it).
     */
    public void insertAttribute(String anchor, String attribute, int offset) {
        if (anchor.equals(attribute) || !columns.contains(anchor) || !columns.contains(attribute)) {
            return;
        }
        columns.remove(attribute);
        final int index = Math.max(0, Math.min(columns.size(), columns.indexOf(anchor) + offset));
        columns.add(index, attribute);
    }

    public void moveToEnd(String attribute) {
        if (columns.remove(attribute)) {
            columns.add(attribute);
        }
    }
}
