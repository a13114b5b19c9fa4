package com.ralroza.u5f85u529eu6e05u5355;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ralroza.u90e8u4ef6.WidgetRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TodoActivityTest {

    /**
     * Walks the tree depth-first, parent before children, and includes the root itself. Matches
     * are appended to `out`, so callers pass a fresh list.
     */
    static <T extends View> List<T> find(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), cls, out);
        return out;
    }

    /**
     * Returns the first view in that pre-order whose content description equals `desc`. A null
     * description becomes the string "null", so it never matches an ordinary label. If nothing
     * matches, the test fails.
     */
    static View byDesc(View root, String desc) {
        for (View v : find(root, View.class, new ArrayList<>()))
            if (desc.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        throw new AssertionError("no view " + desc);
    }

    static TodoActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        TodoActivity a = Robolectric.buildActivity(TodoActivity.class, new Intent(app, TodoActivity.class)).setup().get();
        // Lets the work the activity posted during startup run, so the list is drawn before the
        // test touches it.
        ShadowLooper.idleMainLooper();
        return a;
    }

    static void add(TodoActivity a, String text) {
        View root = a.getWindow().getDecorView();
        // Only the first EditText found gets the text, so the input field must come before any
        // other EditText in the tree.
        find(root, EditText.class, new ArrayList<>()).get(0).setText(text);
        byDesc(root, "添加").performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reminderIsScheduledFiredAndCancelledWhenTicked() {
        TodoActivity a = launch();
        View root = a.getWindow().getDecorView();
        add(a, "买牛奶");
        // Tomorrow's date keeps the 9:30 reminder in the future whatever time the test runs.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        // Tapping "提醒" shows a date picker, and confirming it shows a time picker. Each dialog is
        // taken as the latest one shown.
        byDesc(root, "提醒").performClick();
        DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dd.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog td = (TimePickerDialog) ShadowDialog.getLatestDialog();
        td.updateTime(9, 30);
        td.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The reminder is picked before this text is typed, and the alarm later carries "交电费". So
        // the chosen time goes to the next to-do added, not to "买牛奶".
        add(a, "交电费");

        ShadowAlarmManager sam = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        // Only one of the two to-dos has a reminder, so exactly one alarm is expected.
        assertEquals(1, sam.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = sam.getNextScheduledAlarm();
        // The expected trigger is tomorrow at 09:30:00.000. Seconds and milliseconds are cleared
        // to match what a time picker can give.
        when.set(Calendar.HOUR_OF_DAY, 9);
        when.set(Calendar.MINUTE, 30);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        assertEquals(when.getTimeInMillis(), alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("交电费", fired.getStringExtra("content"));
        // `load` lists the newest to-do first, so index 0 is "交电费". The alarm's id extra must
        // match it.
        assertEquals(TodoActivity.load(a).get(0).id, fired.getStringExtra("id"));

        // Firing the alarm posts the notification whose tap opens the list.
        new TodoAlarmReceiver().onReceive(a, fired);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("交电费", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(TodoActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Ticking the reminded to-do cancels its alarm and keeps it, done, after a restart.
        List<CheckBox> boxes = find(root, CheckBox.class, new ArrayList<>());
        // The boxes come in list order, so box 0 belongs to "交电费", the to-do with the reminder.
        assertEquals(2, boxes.size());
        boxes.get(0).performClick();
        ShadowLooper.idleMainLooper();
        // Ticking the reminded to-do must remove its scheduled alarm.
        assertTrue(sam.getScheduledAlarms().isEmpty());
        // The values come from `load`, not the views, so the done state is checked as stored and
        // would survive a restart.
        assertTrue(TodoActivity.load(a).get(0).done);
        assertFalse(TodoActivity.load(a).get(1).done);

        // The home card lists the pending one only, and a tap opens the list.
        TodoWidgetProvider.registerAsWidgetProvider();
        View card = WidgetRegistry.get().get("todo.list").factory.create(a, null);
        List<String> texts = new ArrayList<>();
        for (TextView t : find(card, TextView.class, new ArrayList<>())) texts.add(t.getText().toString());
        // The card shows only pending to-dos: "买牛奶", with a count of "1 项", and not the ticked
        // "交电费". The text list is the failure message.
        assertTrue(texts.toString(), texts.contains("买牛奶") && texts.contains("1 项") && !texts.contains("交电费"));
        card.performClick();
        assertEquals(TodoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyTodoIsRefusedAndDeleteRemoves() {
        TodoActivity a = launch();
        // Text of only spaces counts as empty, so a toast is shown and nothing is stored.
        add(a, "   ");
        assertEquals("请输入待办内容", ShadowToast.getTextOfLatestToast());
        assertTrue(TodoActivity.load(a).isEmpty());
        add(a, "写周报");
        assertEquals(1, TodoActivity.load(a).size());
        byDesc(a.getWindow().getDecorView(), "删除").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TodoActivity.load(a).isEmpty());
        boolean emptyShown = false;
        for (TextView t : find(a.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            emptyShown |= "暂无待办".contentEquals(t.getText());
        assertTrue(emptyShown);
    }
}
