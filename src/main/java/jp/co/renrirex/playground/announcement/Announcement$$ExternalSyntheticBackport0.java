/*
 * Declares an empty final class with no members in the announcement package.
 */
package jp.co.renrirex.playground.announcement;

public final class Announcement$$ExternalSyntheticBackport0 {
}
