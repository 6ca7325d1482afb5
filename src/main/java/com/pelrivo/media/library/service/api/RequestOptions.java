/*
 * Empty interface with no members, so implementing it requires no methods.
 */
package com.pelrivo.media.library.service.api;

public interface RequestOptions {
}
