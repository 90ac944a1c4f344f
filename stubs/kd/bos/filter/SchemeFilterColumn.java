// Stand-in for the Cosmic platform's SchemeFilterColumn: a field of a list's filter scheme.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {

    public SchemeFilterColumn() {
    }

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
