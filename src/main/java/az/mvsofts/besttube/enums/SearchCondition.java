/*
 * Lists four search conditions: a YouTube search and three popularity time spans.
 */
package az.mvsofts.besttube.enums;

public enum SearchCondition {
    SEARCH_IN_YOUTUBE, POPULAR_NOW, POPULAR_IN_A_WEEK, POPULAR_IN_A_MONTH
}
