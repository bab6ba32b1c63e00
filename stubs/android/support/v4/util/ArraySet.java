// Stand-in for the Android support library's ArraySet: the same Set behaviour, without the compact array storage.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
