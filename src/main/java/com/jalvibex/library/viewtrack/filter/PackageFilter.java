package com.jalvibex.library.viewtrack.filter;

/**
 * Framework views (android.*) report trustworthy horizontal bounds; views of other packages may
 * draw outside them, so their rects are widened to the screen width.
 */
public class PackageFilter {

    public static boolean isAllowedPackage(Package pkg) {
        return pkg != null && pkg.getName().startsWith("android.");
    }
}
