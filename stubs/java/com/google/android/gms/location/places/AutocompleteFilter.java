// Stand-in for the Google Places SDK class of the same name; the stand-in client ignores filters.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
}
