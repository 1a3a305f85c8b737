/*
 * Shared regex for 1 to 15 letters, digits or _ = + . - characters.
 */
package app.core;

import java.util.regex.Pattern;

public interface TokenPattern {
    Pattern pattern = Pattern.compile("[a-zA-Z0-9_=+.-]{1,15}");
}
