/*
 * Stand-in for the legacy AdMob SDK's AdListener (shipped as a download jar, served by no registry),
 * under the names the app implements: a() = ad received, a(ErrorCode) = failed to receive,
 * b() = clicked (screen presented), c() = screen dismissed, d() = left the application.
 */
package com.google.ads;

public interface AdListener {
    void a();

    void a(AdRequest.ErrorCode error);

    void b();

    void c();

    void d();
}
