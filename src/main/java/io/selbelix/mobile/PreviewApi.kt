/*
 * Declares an empty class with no members or behavior.
 */
package io.selbelix.mobile

class PreviewApi
