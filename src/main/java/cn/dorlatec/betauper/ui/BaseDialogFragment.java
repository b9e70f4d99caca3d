/*
 * A DialogFragment base that inflates the subclass's layout, lets the subclass bind its views, and
 * applies cancelability and window gravity. onCreateView sets the cancel rules and a title-less
 * window before inflating. onStart then places the dialog's window using the chosen Local.
 */
package cn.dorlatec.betauper.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A dialog showing one layout: subclasses give the layout and bind its views.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * 弹窗位置
     */
    public enum Local {
        /**
         * CENTER is the only position defined, and it is the default.
         */
        CENTER(Gravity.CENTER);

        final int gravity;

        Local(int gravity) {
            this.gravity = gravity;
        }
    }

    private Local local = Local.CENTER;

    public abstract int getLayoutRes();

    public abstract void bindView(View v);

    /**
     * Whether back and touches outside may close the dialog.
     */
    protected boolean isCancel() {
        return true;
    }

    public void setLocal(Local local) {
        this.local = local;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Applied on every view creation, so isCancel's answer at that moment decides how back
        // presses and outside touches are handled.
        setCancelable(isCancel());
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(isCancel());
            // requestWindowFeature has to come before the dialog's content is set, and
            // DialogFragment sets the content only after onCreateView returns.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(getLayoutRes(), container, false);
        bindView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Applied each time the dialog starts, so a setLocal call made before showing takes
            // effect.
            getDialog().getWindow().setGravity(local.gravity);
        }
    }

    public void show(FragmentManager manager) {
        // The subclass's simple name becomes the fragment tag.
        show(manager, getClass().getSimpleName());
    }

    public void dismissDialog() {
        // Allowing state loss lets the dialog be dismissed even after the activity has saved its
        // state, where a plain dismiss would throw.
        dismissAllowingStateLoss();
    }
}
