package com.quasarix.mm;

import android.support.v4.app.Fragment;

/**
 * Base of every ad fragment. The pagers tell ad pages apart from photo pages by this type.
 */
public class BaseAdFragment extends Fragment {
}
