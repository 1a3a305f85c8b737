package app.util;

import java.util.regex.Pattern;

/** Pattern for short token identifiers. */
public interface TokenPatterns {
  Pattern TOKEN_PATTERN = Pattern.compile("[a-zA-Z0-9_=+.-]{1,15}");
}
