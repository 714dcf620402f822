/*
 * Declares a final class with no fields or methods.
 */
package com.welvilio.http;

public final class HttpHeaders
{
}
