// Stand-in for mediarouter-v7's MediaRouteActionProvider (not served): an action provider whose view
// is a plain cast button. No routes exist here, so the item it sits on stays hidden.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.View;
import android.widget.ImageButton;

public class MediaRouteActionProvider extends ActionProvider {
    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        ImageButton button = new ImageButton(getContext());
        button.setContentDescription("Cast");
        return button;
    }
}
