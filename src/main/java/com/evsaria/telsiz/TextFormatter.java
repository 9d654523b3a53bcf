/*
 * Builds "SimpleName[label=value, ...]", pairing each semicolon-separated label with the input
 * value at the same index; an empty label string gives "SimpleName[]". input needs at least as
 * many entries as there are labels, and extra entries are ignored.
 */
package com.evsaria.telsiz;

public abstract class TextFormatter {
    public static String format(Object[] input, Class type, String compact) {
        String[] labels = compact.isEmpty()
            ? new String[0]
            : compact.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(type.getSimpleName()).append("[");
        for (int i = 0; i < labels.length; i++) {
            builder.append(labels[i])
                .append("=")
                .append(input[i]);
            if (i != labels.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
