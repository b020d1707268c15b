/*
 * Exposes one Update to a data-bound view as a rendered HTML description, a regular font loaded
 * from assets and a formatted date, using the given Context for the assets.
 */
package nl.torvira.sscict.serviceinfo.viewmodel;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.databinding.BaseObservable;

import nl.torvira.sscict.serviceinfo.model.Update;
import nl.torvira.sscict.serviceinfo.util.AppHelper;
import nl.torvira.sscict.serviceinfo.util.HtmlTagHandler;

public class UpdateViewModel extends BaseObservable {

    private Update update;
    private Context context;

    public UpdateViewModel(final Context context, final Update update) {
        this.context = context;
        this.update = update;
    }

    public Spanned getDescriptionHtml() {
        // Android N and later pass FROM_HTML_MODE_LEGACY, and older versions use the overload
        // without flags. Both hand HtmlTagHandler the tags that Html does not handle itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(update.description, Html.FROM_HTML_MODE_LEGACY, null, new HtmlTagHandler());
        else
            return Html.fromHtml(update.description, null, new HtmlTagHandler());
    }

    public Typeface getRegularTypeface() {
        return Typeface.createFromAsset(context.getAssets(), "fonts/RijksoverheidSansTextTT-Regular_2_0.ttf");
    }

    public String getUpdatedText() {
        return AppHelper.formatDate(update.date);
    }
}
