/*
 * Builds the app's AlertDialogs. Every dialog is non-cancelable, so it closes only through its
 * buttons, and callers must still call show on the result. A static map remembers one dialog per
 * Context, but only for the access, message and oops dialogs; dismissDialog and isDialogShowing
 * act on that entry alone. The choice dialogs write the user's picks back into lists the caller
 * passes in. The flat multi-choice dialog writes on every tap, and the grouped one writes only
 * when OK is pressed. The notification-switch dialog updates AtomicBooleans as the switches move.
 */
package nl.torvira.sscict.serviceinfo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.primitives.Booleans;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.torvira.sscict.serviceinfo.R;
import nl.torvira.sscict.serviceinfo.api.RegistrationService.AccessState;

public class DialogHelper {

    /**
     * Holds the last tracked dialog per Context; a new put replaces the earlier entry without
     * dismissing it. Entries are removed only by dismissDialog, so each Context stays referenced
     * here until then.
     */
    private static final HashMap<Context, AlertDialog> dialogsByContext = new HashMap<>();

    public static AlertDialog createAccessDialog(Context context, AccessState accessState, String message, DialogInterface.OnClickListener onClickListener) {
        // The OK button has no listener, so pressing it only closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle(R.string.access).setMessage(message).setPositiveButton(android.R.string.ok, null).setCancelable(false);
        // A register button is added only for FORBIDDEN, BLOCKED or NOT_REGISTERED states and only
        // when a listener is given. Every other state gets OK alone.
        if (accessState == AccessState.FORBIDDEN || accessState == AccessState.BLOCKED || accessState == AccessState.NOT_REGISTERED) {
            if (onClickListener != null) {
                dialog.setNegativeButton(R.string.register, onClickListener);
            }
        }
        AlertDialog result = dialog.create();
        // Tracking this dialog lets dismissDialog and isDialogShowing find it later by the same
        // Context.
        dialogsByContext.put(context, result);
        return result;
    }

    /**
     * Shows optionNames as a checkable list whose starting checks come from selectedOptions at the
     * same indexes, so both lists must be the same length. Each tap writes straight into
     * selectedOptions, so the caller's list has already changed by the time OK or Cancel is
     * pressed.
     */
    public static AlertDialog createMultiChoiceDialog(Context context, int titleId, List<String> optionNames, final List<Boolean> selectedOptions, DialogInterface.OnClickListener onOkClickListener) {
        View customTitle = LayoutInflater.from(context).inflate(R.layout.dialog_multiple_choice_custom_title, null);

        //collect item states
        final boolean[] checkedItems = Booleans.toArray(selectedOptions);

        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(titleId).setCustomTitle(customTitle)
                .setPositiveButton(android.R.string.ok, onOkClickListener).setNegativeButton(android.R.string.cancel, null)
                .setMultiChoiceItems(optionNames.toArray(new String[]{}), checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selectedOptions.set(which, isChecked);
                    }
                })
                .setCancelable(false).create();


        // The All and None buttons sit in the custom title view. Each one updates the primitive
        // array, the caller's list and the ListView's check marks together, so all three always
        // agree.
        Button allButton = customTitle.findViewById(R.id.allButton);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < selectedOptions.size(); i++) {
                    checkedItems[i] = true;
                    selectedOptions.set(i, true);
                    // Setting the check on the ListView makes the visible rows change at once,
                    // without rebuilding the list.
                    alertDialog.getListView().setItemChecked(i, true);
                }
            }
        });

        Button noneButton = customTitle.findViewById(R.id.noneButton);
        noneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < selectedOptions.size(); i++) {
                    checkedItems[i] = false;
                    selectedOptions.set(i, false);
                    alertDialog.getListView().setItemChecked(i, false);
                }
            }
        });

        // The custom title replaces the plain title, so the title text is also set on the layout's
        // own TextView.
        final TextView textView = customTitle.findViewById(R.id.textView1);
        textView.setText(titleId);

        return alertDialog;
    }

    public static AlertDialog createMessageDialog(Context context, int titleId, int messageId) {
        AlertDialog result = new AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId).setNegativeButton(android.R.string.ok, null).setCancelable(false).create();
        dialogsByContext.put(context, result);
        return result;
    }

    public static AlertDialog createOopsDialog(Context context, String message) {
        String oops = context.getString(R.string.oops);
        AlertDialog result = new AlertDialog.Builder(context).setTitle(oops).setMessage(message).setNegativeButton(android.R.string.ok, null).setCancelable(false).create();
        dialogsByContext.put(context, result);
        return result;
    }

    /**
     * Gives every child option one running index: the number of children in all earlier groups
     * plus its place in its own group. For example, with groups of sizes 2 and 3, the second child
     * of the second group gets index 2 + 1 = 3. selectedOptions holds these indexes; it is read
     * here to seed the checks and rewritten only when OK is pressed. Cancel leaves it as it was.
     */
    public static AlertDialog createExpandableChoiceDialog(final Context context, final int titleId, final List<String> groupItemNames, final List<List<String>> childItemNames, final ArrayList<Integer> selectedOptions, final DialogInterface.OnClickListener onOkClickListener) {
        final ArrayList<ArrayList<Boolean>> checkedStates2D = new ArrayList<>();
        int totalCount = 0;
        for (int i = 0; i < childItemNames.size(); i++) {
            ArrayList<Boolean> checkedStates = new ArrayList<>();
            List<String> childNames = childItemNames.get(i);
            for (int j = 0; j < childNames.size(); j++) {
                // The post-increment gives the first child overall index 0 and moves the counter
                // on once per child, in the same order the OK handler uses.
                boolean checked = selectedOptions.contains(totalCount++);
                checkedStates.add(checked);
            }
            checkedStates2D.add(checkedStates);
        }
        final ExpandableListView listView = new ExpandableListView(context);
        // Consuming the group click keeps groups from collapsing, because every group is expanded
        // when the list is filled.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true; // This way the expander cannot be collapsed
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Child rows use the platform multiple-choice layout, whose text1 is a
                // CheckedTextView. The stored state and the row's check mark are flipped together
                // so they stay equal.
                CheckedTextView text1 = v.findViewById(android.R.id.text1);
                if (text1 != null) {
                    checkedStates2D.get(groupPosition).set(childPosition, !checkedStates2D.get(groupPosition).get(childPosition));
                    text1.toggle();
                }
                // Returning false leaves the click unconsumed, so the ListView's default handling
                // still runs.
                return false;
            }
        });
        // Hides the expand arrow, since groups cannot be collapsed.
        listView.setGroupIndicator(null);
        populateExpandableList(context, listView, groupItemNames, childItemNames, checkedStates2D);

        View customTitle = LayoutInflater.from(context).inflate(R.layout.dialog_multiple_choice_custom_title, null);
        Button allButton = customTitle.findViewById(R.id.allButton);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < checkedStates2D.size(); i++) {
                    ArrayList<Boolean> checkedStates = checkedStates2D.get(i);
                    for (int j = 0; j < checkedStates.size(); j++) {
                        checkedStates2D.get(i).set(j, true);
                    }
                }
                // Refilling the list with a new adapter redraws every row from the updated states
                // and expands all groups again.
                DialogHelper.populateExpandableList(context, listView, groupItemNames, childItemNames, checkedStates2D);
            }
        });

        Button noneButton = customTitle.findViewById(R.id.noneButton);
        noneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < checkedStates2D.size(); i++) {
                    ArrayList<Boolean> checkedStates = checkedStates2D.get(i);
                    for (int j = 0; j < checkedStates.size(); j++) {
                        checkedStates2D.get(i).set(j, false);
                    }
                }
                DialogHelper.populateExpandableList(context, listView, groupItemNames, childItemNames, checkedStates2D);
            }
        });

        final TextView textView = customTitle.findViewById(R.id.textView1);
        textView.setText(titleId);

        // On OK the caller's list is cleared and refilled with the running index of each checked
        // child, counted in the same order as above, before the caller's listener runs. That
        // listener must not be null. This dialog is not added to the tracking map.
        return new AlertDialog.Builder(context).setTitle(titleId).setCustomTitle(customTitle).setView(listView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedOptions.clear();
                int totalCount = 0;
                for (int i = 0; i < checkedStates2D.size(); i++) {
                    List<Boolean> checkedStates = checkedStates2D.get(i);
                    for (int j = 0; j < checkedStates.size(); j++) {
                        if (checkedStates.get(j)) {
                            selectedOptions.add(totalCount);
                        }
                        totalCount++;
                    }
                }
                onOkClickListener.onClick(dialog, which);
            }
        }).setNegativeButton(android.R.string.cancel, null).setCancelable(false).create();
    }

    public static AlertDialog createHtmlDialog(Context context, int titleId, String htmlString, final DialogInterface.OnClickListener onClickListener) {
        View dialog = LayoutInflater.from(context).inflate(R.layout.dialog_info, null);
        // Linkify adds web links to s, but only the title TextView is shown below.
        final SpannableString s = new SpannableString(htmlString);
        Linkify.addLinks(s, Linkify.WEB_URLS);
        TextView title = dialog.findViewById(R.id.titleTextView);
        // From API 24 the string is rendered as HTML in legacy mode; older versions show the raw
        // markup text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            title.setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY));
        } else {
            title.setText(htmlString);
        }
        // LinkMovementMethod makes links in the rendered text respond to taps.
        title.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId).setView(dialog).setPositiveButton(android.R.string.ok, onClickListener).setCancelable(false);
        return builder.create();
    }

    /**
     * Reads the title and body from the push message's notification part. A missing part, or a
     * missing title or body, falls back to the app's notification string and an empty message.
     */
    public static AlertDialog createNotificationDialog(Context context, RemoteMessage remoteMessage, final DialogInterface.OnClickListener onClickListener) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String title = null;
        String body = null;
        if (notification != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title == null ? context.getString(R.string.notification) : title).setMessage(body == null ? "" : body).setPositiveButton(android.R.string.ok, onClickListener).setCancelable(false);
        return builder.create();
    }

    /**
     * Builds two switches bound to the given AtomicBooleans. Each flip is written at once, so
     * Cancel does not undo changes the user has made. The updates switch can be used only while
     * the notifications switch is on.
     */
    public static AlertDialog createNotificationUpdatesDialog(Context context, int titleStringId, int notificationTitleStringId, final AtomicBoolean showNotificationsSetting, int notificationUpdatesTitleStringId, final AtomicBoolean showNotificationUpdatesSetting, DialogInterface.OnClickListener onOkClickListener) {
        View dialog = LayoutInflater.from(context).inflate(R.layout.dialog_notification_updates_switches, null);
        TextView updatesTitleTextView = dialog.findViewById(R.id.updatesTitleTextView);
        updatesTitleTextView.setText(context.getString(notificationUpdatesTitleStringId));
        final Switch updatesOnOffSwitch = dialog.findViewById(R.id.updatesOnOffSwitch);
        updatesOnOffSwitch.setChecked(showNotificationUpdatesSetting.get());
        updatesOnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                showNotificationUpdatesSetting.set(isChecked);
            }
        });
        // The starting enabled state follows the main setting, matching what the notifications
        // listener does later.
        updatesOnOffSwitch.setEnabled(showNotificationsSetting.get());
        TextView notificationsTitleTextView = dialog.findViewById(R.id.notificationsTitleTextView);
        notificationsTitleTextView.setText(context.getString(notificationTitleStringId));
        Switch notificationsOnOffSwitch = dialog.findViewById(R.id.notificationsOnOffSwitch);
        notificationsOnOffSwitch.setChecked(showNotificationsSetting.get());
        notificationsOnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                showNotificationsSetting.set(isChecked);
                // Turning notifications off greys out the updates switch but keeps its stored
                // value.
                updatesOnOffSwitch.setEnabled(isChecked);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleStringId).setView(dialog).setPositiveButton(android.R.string.ok, onOkClickListener).setNegativeButton(android.R.string.cancel, null).setCancelable(false);
        return builder.create();
    }

    /**
     * Forgets the Context's tracked dialog, and dismisses it when it is still showing.
     */
    public static void dismissDialog(Context context) {
        // The entry is removed first, so it is dropped even when the dialog has already closed.
        AlertDialog alertDialog = dialogsByContext.remove(context);
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    public static boolean isDialogShowing(Context context) {
        AlertDialog dialog = dialogsByContext.get(context);
        // False when no dialog is tracked for this Context or when the tracked one is no longer
        // visible.
        return dialog != null && dialog.isShowing();
    }

    /**
     * Builds a new adapter on each call from the group names, the child names and the current
     * check states. childItemNames and checkedStates2D must each have an entry for every group,
     * with matching child counts.
     */
    private static void populateExpandableList(Context context, ExpandableListView listView, List<String> groupItemNames, List<List<String>> childItemNames, final ArrayList<ArrayList<Boolean>> checkedStates2D) {
        // Create Expandable List and set it's properties
        ArrayList<HashMap<String, String>> groupData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> childData = new ArrayList<>();

        // Set the group items in the hash map and add it into the list
        for (int i = 0; i < groupItemNames.size(); i++) {
            HashMap<String, String> groupItemHashMap = new HashMap<>();
            groupData.add(groupItemHashMap);
            groupItemHashMap.put("Group", groupItemNames.get(i));
            List<HashMap<String, String>> childItemNameList = new ArrayList<>();
            for (int j = 0; j < childItemNames.get(i).size(); j++) {
                HashMap<String, String> childItemNameHashMap = new HashMap<>();
                childItemNameList.add(childItemNameHashMap);
                childItemNameHashMap.put("Child", childItemNames.get(i).get(j));
            }
            // The cast holds because the list above is created as an ArrayList.
            childData.add((ArrayList<HashMap<String, String>>) childItemNameList);
        }
        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(context, groupData, R.layout.dialog_expandable_list_item, new String[]{"Group"}, new int[]{android.R.id.text1}, childData, android.R.layout.simple_list_item_multiple_choice, new String[]{"Child"}, new int[]{android.R.id.text1}) {
            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
                // Rows are recycled, so each bound child row's check is set again from
                // checkedStates2D instead of keeping the old view's state.
                final View childView = super.getChildView(groupPosition, childPosition, isLastChild, view, parent);
                if (childView != null) {
                    CheckedTextView textView1 = childView.findViewById(android.R.id.text1);
                    if (textView1 != null) {
                        textView1.setChecked(checkedStates2D.get(groupPosition).get(childPosition));
                    }
                }
                return childView;
            }
        };
        listView.setAdapter(adapter);
        // Every group is expanded once the adapter is set, which with the group-click block keeps
        // all options visible.
        for (int i = 0; i < groupData.size(); i++) {
            listView.expandGroup(i);
        }
    }
}
