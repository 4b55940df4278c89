/*
 * Declares an empty final class with no fields, methods or explicit constructor.
 */
package com.ralvono.net.hostname;

public final class TrustAllSsl {
}
