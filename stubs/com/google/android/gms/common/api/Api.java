// Stand-in for Google Play services' Api, written for this app: only a token passed to addApi.
package com.google.android.gms.common.api;

public final class Api {
}
