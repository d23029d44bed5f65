// Replacement for the iosched MultiSelectionUtil: multi-choice selection on a ListView through a
// support v7 ActionMode. A long press starts the mode with that row checked; in the mode a tap
// toggles a row and unchecking the last row ends it; outside the mode taps go to the list's own
// item click listener.
package com.google.android.apps.iosched.ui;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class MultiSelectionUtil {
    public static Controller attachMultiSelectionController(ListView listView, AppCompatActivity activity,
            MultiChoiceModeListener listener) {
        return new Controller(listView, activity, listener);
    }

    public interface MultiChoiceModeListener extends ActionMode.Callback {
        void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }

    public static class Controller implements ActionMode.Callback, AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {
        private final ListView _listView;
        private final AppCompatActivity _activity;
        private final MultiChoiceModeListener _listener;
        private final AdapterView.OnItemClickListener _itemClickListener;
        private ActionMode _actionMode;

        private Controller(ListView listView, AppCompatActivity activity, MultiChoiceModeListener listener) {
            _listView = listView;
            _activity = activity;
            _listener = listener;
            _itemClickListener = listView.getOnItemClickListener();
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        }

        /** Ends the action mode, if one is running. */
        public void finish() {
            if (_actionMode != null) {
                _actionMode.finish();
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (_actionMode == null) {
                _listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                _actionMode = _activity.startSupportActionMode(this);
                if (_actionMode == null) {
                    _listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                    return false;
                }
            }
            boolean checked = !_listView.isItemChecked(position);
            _listView.setItemChecked(position, checked);
            onCheckedStateChanged(position, id, checked);
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (_actionMode == null) {
                if (_itemClickListener != null) {
                    _itemClickListener.onItemClick(parent, view, position, id);
                }
            } else {
                // In multiple choice mode the list has already toggled the row.
                onCheckedStateChanged(position, id, _listView.isItemChecked(position));
            }
        }

        private void onCheckedStateChanged(int position, long id, boolean checked) {
            _listener.onItemCheckedStateChanged(_actionMode, position, id, checked);
            if (_listView.getCheckedItemCount() == 0) {
                _actionMode.finish();
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return _listener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return _listener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return _listener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            _listener.onDestroyActionMode(mode);
            _actionMode = null;
            _listView.clearChoices();
            _listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            _listView.invalidateViews();
        }
    }
}
