/*
 * Parses a pipe-separated host filter string into an ordered list of matchers and answers whether
 * a host is matched. Each piece becomes an exact case-insensitive match, a single leading or
 * trailing wildcard match, or, when prefixed by ~, the negation of one of these. Matching walks
 * the list from last to first, so later filters decide first.
 */
package com.brideto.membrane.core.config;

import com.brideto.membrane.core.ProxyConfigurationException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Set of Filters, against which a target hostname can be matched. This implements notions of
 * negated filter (prefixed by ~) and wildcard (single "*") as well as default
 */
public class ProxyHostFilter {
    protected enum WildcardType {LEADING, TRAILING}

    /**
     * Allows an optional leading ~, then only word characters, *, ., -, :, and %. Brackets are
     * removed before this check.
     */
    private static final Pattern VALID_HOST_FILTER_PATTERN = Pattern.compile("~?[\\d\\w\\*\\.\\-_:%]*");
    /**
     * Regex for a literal pipe, since String.split takes a regular expression.
     */
    private static String FILTER_SEPARATOR="\\|";
    private final String originalFiltersString;
    private List<Filter> filters;

    /**
     * Throws ProxyConfigurationException for a null string or any invalid piece; the raw text is
     * kept only for toString.
     */
    public ProxyHostFilter(String filtersString) {
        createFilters(filtersString);
        this.originalFiltersString = filtersString;
    }

    private void createFilters(String filtersString) {
        if (filtersString == null) {
            throw new ProxyConfigurationException("Proxy Host filter is null");
        }

        filters = new ArrayList<>();
        // split drops trailing empty pieces, so "a|" yields one filter, while an empty string
        // yields one empty piece and so one match-all filter.
        for (String filter : filtersString.split(FILTER_SEPARATOR)) {
            filters.add(createAndValidateFilter(filter));
        }

        // A leading negated filter gets a match-all wildcard inserted before it, which also raises
        // size() by one.
        if (filters.get(0).isNegative())
            filters.add(0, new WildcardFilter("*", WildcardType.LEADING));
    }

    private Filter createAndValidateFilter(String filterString) {
        // An empty piece, as in "a||b", becomes a match-all filter.
        if (filterString.isEmpty()) {
            return new WildcardFilter("*", WildcardType.LEADING);
        }

        // Stripping comes first because the valid-character pattern has no brackets; "[::1]" is
        // stored as "::1".
        filterString = removeIPv6Brackets(filterString);

        if (containsInvalidCharacters(filterString)) {
            throw new ProxyConfigurationException("Host filter contains invalid characters.");
        }
        Filter newFilter = null;
        boolean isNegationFilter = false;
        if (filterString.charAt(0) == '~') {
            isNegationFilter = true;
            filterString = filterString.substring(1);
        }
        // Counts asterisks as the length lost by removing them; for example, "*.a.*" loses 2.
        int wildcardCount = (filterString.length() - filterString.replace("*", "").length());
        if (wildcardCount > 0) {
            if (wildcardCount > 1) {
                throw new ProxyConfigurationException("Host filter contains more than one wildcard");
            }

            int wildcardLocation = filterString.indexOf('*');
            boolean leadingWilcard = wildcardLocation == 0;
            // A lone "*" is both leading and trailing; the leading branch takes it.
            boolean trailingWildcard = wildcardLocation == filterString.length() - 1;

            if (!leadingWilcard && !trailingWildcard) {
                throw new ProxyConfigurationException("Host filter contains a non-leading or trailing wildcard");
            }

            if (leadingWilcard)
                newFilter = new WildcardFilter(filterString, WildcardType.LEADING);
            else
                newFilter = new WildcardFilter(filterString, WildcardType.TRAILING);


        } else
            newFilter = new AbsoluteFilter(filterString);

        if (isNegationFilter)
            return new NegationFilter(newFilter);

        return newFilter;
    }

    private boolean containsInvalidCharacters(String hostFilter) {
        return !VALID_HOST_FILTER_PATTERN.matcher(hostFilter).matches();
    }

    /**
     * Returns at the first decisive filter from the end. A negated filter whose target matches the
     * host gives false; any other reported match gives true. For "*.a.com|~x.a.com", x.a.com is
     * rejected and b.a.com accepted, both by the last filter. A null host or no match gives false.
     */
    public boolean matches(String host) {
        if (host != null) {
            host = removeIPv6Brackets(host);
            for (int i = this.filters.size() - 1; i >= 0; i--) {
                Filter filter = this.filters.get(i);
                boolean matchesFilter = filter.matches(host);
                if (filter.isNegative() && !matchesFilter)
                    return false;

                if (matchesFilter)
                    return true;
            }
        }
        return false;
    }

    private String removeIPv6Brackets(String filterString) {
        return filterString.replaceAll("\\[", "").replaceAll("\\]", "");
    }

    public int size() {
        return filters.size();
    }

    @Override
    public String toString() {
        return originalFiltersString;
    }

    private interface Filter {
        boolean matches(String hostname);

        boolean isNegative();
    }

    private class AbsoluteFilter implements Filter {
        private final String filterValue;

        public AbsoluteFilter(String filterValue) {
            this.filterValue = filterValue;
        }

        @Override
        public boolean matches(String hostname) {
            return filterValue.equalsIgnoreCase(hostname);
        }

        @Override
        public boolean isNegative() {
            return false;
        }
    }

    /**
     * Turns the single * into .* and quotes the rest with \Q...\E, so dots match literally,
     * ignoring case. For example, "*.a.com" becomes .*\Q.a.com\E and "10.0.*" becomes \Q10.0.\E.*.
     */
    private class WildcardFilter implements Filter {
        private final Pattern filterPattern;

        public WildcardFilter(String filterValue, WildcardType wildcardType) {
            String regexFilter;
            switch (wildcardType) {
                case LEADING:
                    regexFilter = filterValue.replace("*", ".*\\Q") + "\\E";
                    break;
                case TRAILING:
                    regexFilter = "\\Q" + filterValue.replace("*", "\\E.*");
                    break;
                default:
                    throw new ProxyConfigurationException("Unknown Wildcard filter type");
            }
            this.filterPattern = Pattern.compile(regexFilter, Pattern.CASE_INSENSITIVE);
        }

        @Override
        public boolean matches(String hostname) {
            return filterPattern.matcher(hostname).matches();
        }

        @Override
        public boolean isNegative() {
            return false;
        }
    }

    /**
     * Inverts the wrapped filter and reports itself negative, which is how matches() knows to stop
     * with false.
     */
    private class NegationFilter implements Filter {
        private final Filter filterToNegate;

        public NegationFilter(Filter filterToNegate) {
            this.filterToNegate = filterToNegate;
        }

        @Override
        public boolean matches(String hostname) {
            return !filterToNegate.matches(hostname);
        }

        @Override
        public boolean isNegative() {
            return true;
        }
    }
}
