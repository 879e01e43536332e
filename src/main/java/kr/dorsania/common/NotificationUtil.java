/*
 * Declares an empty utility class with no fields or methods.
 */
package kr.dorsania.common;

public class NotificationUtil {
}
