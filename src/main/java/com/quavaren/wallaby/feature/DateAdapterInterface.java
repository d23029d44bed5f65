package com.quavaren.wallaby.feature;

import java.util.Date;

/**
 * An adapter whose items carry dates, for placing them among other features by date.
 */
public interface DateAdapterInterface {
    Date getDateForItem(int position);
}
