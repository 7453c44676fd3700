// Stand-in for the rate/exit dialog library, which is not served: a small working replacement
// written from the app's calls. It shows an AppCompat AlertDialog.
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AlertDialog;

public final class RateDialog {
    private RateDialog() {
    }

    public static class Builder {
        private final Context context;
        private String title, message, exitText, rateText;
        private int titleColor, exitTextColor, rateTextColor, icon;
        private IconVisibility iconVisibility = IconVisibility.Invisible;
        private boolean cancelable = true;
        private RateActionListener rateListener, exitListener;

        public Builder(Context context) { this.context = context; }

        public void setTitle(String title) { this.title = title; }

        public void setTitleColor(int color) { this.titleColor = color; }

        public void setMessage(String message) { this.message = message; }

        public void setExitText(String text) { this.exitText = text; }

        public void setExitTextColor(int color) { this.exitTextColor = color; }

        public void setRateText(String text) { this.rateText = text; }

        public void setRateTextColor(int color) { this.rateTextColor = color; }

        /** Accepted for the callers; every style looks the same here. */
        public void setStyle(RateStyle style) { }

        public void setCancelable(boolean cancelable) { this.cancelable = cancelable; }

        public void setIcon(int drawableRes, IconVisibility visibility) {
            this.icon = drawableRes;
            this.iconVisibility = visibility;
        }

        public void setRateListener(RateActionListener listener) { this.rateListener = listener; }

        public void setExitListener(RateActionListener listener) { this.exitListener = listener; }

        public void show() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(colored(title, titleColor))
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setPositiveButton(rateText, (DialogInterface d, int which) -> rateListener.onAction())
                    .setNegativeButton(exitText, (DialogInterface d, int which) -> exitListener.onAction());
            if (iconVisibility == IconVisibility.Visible) {
                builder.setIcon(icon);
            }
            AlertDialog dialog = builder.show();
            // The buttons exist only once the dialog is shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(rateTextColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(exitTextColor);
        }

        private static CharSequence colored(String text, int color) {
            SpannableString s = new SpannableString(text);
            s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return s;
        }
    }
}
