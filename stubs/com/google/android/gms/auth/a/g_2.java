package com.google.android.gms.auth.a;

/**
 * Stands in for a Play-services type that the auth proxy options take and never use.
 */
class g_2 {
}
