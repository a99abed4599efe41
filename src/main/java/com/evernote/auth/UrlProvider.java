/*
 * Supplies an install URL that overrides the one InstallAppThread resolves.
 */
package com.evernote.auth;

public interface UrlProvider {
    String getUrl();
}
