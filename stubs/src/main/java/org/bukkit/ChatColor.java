// Stand-in for the Bukkit server API (no registry here serves it): chat colour codes.
package org.bukkit;

public enum ChatColor {
    /**
     * Only five colours exist here, while Bukkit's enum has all sixteen plus the format codes.
     */
    GREEN('a'), RED('c'), GRAY('7'), WHITE('f'), YELLOW('e');

    /** The character that starts a colour code in a chat string. */
    public static final char COLOR_CHAR = '\u00A7';

    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRr";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return String.valueOf(COLOR_CHAR) + code;
    }

    /** Turns {@code altChar} followed by a colour or format code into a real colour code. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altChar && CODES.indexOf(b[i + 1]) >= 0) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
}
