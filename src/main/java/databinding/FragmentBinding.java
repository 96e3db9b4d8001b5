/*
 * Inflates the purchase layout and looks up each of its views once by id, so callers reach them as
 * fields. The bottom bar's root view is held in its own small wrapper.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.appbar.MaterialToolbar;

import net.garnovan.android.sshserver.R;

/**
 * The views of the purchase dialog's layout.
 */
public final class FragmentBinding {
    /**
     * The inflated layout's top view, handed out by getRoot.
     */
    private final View root;
    public final MaterialToolbar toolbar;
    public final BottomBar bottomBar;
    public final View paidAppLayout;
    public final Button paidAppButton;
    public final View rewardedAdLayout;
    public final Button rewardedAdButton;
    public final View rewardedAdProgress;
    public final View productsLayout;
    public final ViewGroup productsContainer;

    /**
     * findViewById returns null for an id the layout lacks, so a field is null if its view is
     * missing.
     */
    private FragmentBinding(View root) {
        this.root = root;
        toolbar = root.findViewById(R.id.toolbar);
        // The bar view is wrapped even if the lookup found nothing, in which case the BottomBar
        // holds a null root.
        bottomBar = new BottomBar(root.findViewById(R.id.bottom_bar));
        paidAppLayout = root.findViewById(R.id.paid_app_layout);
        paidAppButton = root.findViewById(R.id.paid_app_button);
        rewardedAdLayout = root.findViewById(R.id.rewarded_ad_layout);
        rewardedAdButton = root.findViewById(R.id.rewarded_ad_button);
        rewardedAdProgress = root.findViewById(R.id.rewarded_ad_progress);
        productsLayout = root.findViewById(R.id.products_layout);
        productsContainer = root.findViewById(R.id.products_container);
    }

    public static FragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, inflate returns the parent rather than the new layout, so the
        // lookups then search the whole parent.
        return new FragmentBinding(inflater.inflate(R.layout.fragment_purchase, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }

    /**
     * The included bottom bar.
     */
    public static final class BottomBar {
        /**
         * The bar's own top view; no views inside it are bound.
         */
        private final View root;

        BottomBar(View root) {
            this.root = root;
        }

        public View getRoot() {
            return root;
        }
    }
}
