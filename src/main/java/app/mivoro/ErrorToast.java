/*
 * Shows short error messages as toasts through one lazily created shared instance. Below Android R
 * it reuses a single toast built on a custom layout: it cancels any copy still on screen, replaces
 * the text and shows it again. From R on, each call makes a plain text toast that is not held, so
 * cancel and cancelIfVisible act only on the shared custom toast.
 */
package app.mivoro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.soundstage.R;
import com.welviro.slnksoundstage.common.MivoRoApp;

import java.lang.invoke.MethodHandles;

public class ErrorToast {
    public static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private static volatile ErrorToast INSTANCE = null;
    private Toast toast;
    private TextView errorText;

    public static ErrorToast getInstance() {
        if (INSTANCE == null) {
            synchronized (ErrorToast.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ErrorToast();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Inflates with no parent because the toast owns the view; the view and the text field inside
     * it are kept for every later message.
     */
    private ErrorToast() {
        LayoutInflater inflater = LayoutInflater.from(MivoRoApp.getAppContext());
        //this is the custom toast layout
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.custom_error_toast_layout, null);
        this.errorText = layout.findViewById(R.id.error_text);
        this.toast = new Toast(MivoRoApp.getAppContext());
        this.toast.setView(layout);
        this.toast.setGravity(Gravity.BOTTOM, 0, 0);
    }

    public void cancelIfVisible() {
        if (toast.getView().getWindowVisibility() == View.VISIBLE) {
            toast.cancel();
        }
    }

    public void showErrorToast(Context context, String errorText) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            cancelIfVisible();
            this.errorText.setText(errorText);
            this.toast.setDuration(Toast.LENGTH_SHORT);
            this.toast.show();
        } else {
            // Uses the caller's context; below R the context argument is ignored.
            Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show();
        }
    }

    public void cancel() {
        toast.cancel();
    }
}
