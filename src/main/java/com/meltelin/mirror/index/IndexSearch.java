package com.meltelin.mirror.index;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;

/**
 * Builds a query over index fields. The text is analysed as the index fields are (lower case,
 * split into words), so {@link #fieldEquals} finds the value as a phrase and may also find
 * values that only contain it; callers compare the found values again where exactness matters.
 * All conditions must hold.
 */
public class IndexSearch {

    private final List<String> clauses = new ArrayList<>();

    /**
     * The field holds the value's words in this order.
     */
    public IndexSearch fieldEquals(String field, String value) {
        // Escaping keeps quotes and operators in the value from being read as query syntax; the
        // quotes make it a phrase.
        clauses.add("+" + field + ":\"" + QueryParser.escape(value) + "\"");
        return this;
    }

    /**
     * The field holds all words of the value, in any order.
     */
    public IndexSearch fieldContains(String field, String value) {
        // With AND as the default operator, every word inside the parentheses is required.
        clauses.add("+" + field + ":(" + QueryParser.escape(value) + ")");
        return this;
    }

    public Query buildQuery() throws ParseException {
        // Same analyzer as the index writer, so query words become the same tokens as indexed
        // words. Every clause names its field, so "id" is never used as a default.
        final QueryParser parser = new QueryParser("id", new StandardAnalyzer());
        parser.setDefaultOperator(QueryParser.Operator.AND);
        return parser.parse(String.join(" ", clauses));
    }

    @Override
    public String toString() {
        return String.join(" ", clauses);
    }
}
