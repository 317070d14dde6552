/*
 * Common base class for the app's fragments; it adds nothing to Fragment.
 */
package com.solvavan.nowatermark.fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
