// Stand-in for androidx.viewbinding (not served by the registries): the two types the generated bindings use.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
