package com.melmevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmevan.data.Models.Txn;
import com.melmevan.data.Repo;
import com.melmevan.ui.MainActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: starts the app as Android does and works its screens by their visible texts. */
public final class Run {
    private Run() {}

    /** Launches MainActivity and waits until the start worker has built the home tab. */
    public static MainActivity start() { return ready(Robolectric.buildActivity(MainActivity.class).setup().get()); }

    /** Waits until the activity's start worker has built the home tab. */
    public static MainActivity ready(MainActivity a) {
        until(() -> a.repo() != null && find(a, "الرئيسية") != null);
        return a;
    }

    /** Runs the main looper, letting worker threads post to it, until the condition holds. */
    public static void until(BooleanSupplier ok) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out");
    }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The shown texts, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    public static List<String> texts(Activity a) { return texts(a.getWindow().getDecorView()); }

    public static TextView find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    public static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first shown view of the given class, in layout order. */
    public static <T extends View> T first(Activity a, Class<T> type) {
        List<T> all = all(a, type);
        if (all.isEmpty()) throw new AssertionError("no " + type.getSimpleName() + " in " + texts(a));
        return all.get(0);
    }

    /** The shown views of the given class, in layout order. */
    public static <T extends View> List<T> all(Activity a, Class<T> type) {
        List<T> out = new ArrayList<>();
        gather(a.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void gather(View v, Class<T> type, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) gather(g.getChildAt(i), type, out);
        }
    }

    /** Saves a transaction of the type's first category; returns its id. */
    public static long add(Repo repo, String type, long account, long amount, long occurredAt, String description) {
        Txn t = new Txn();
        t.type = type;
        t.amount = amount;
        t.accountId = account;
        t.categoryId = repo.categories(type, false).get(0).id;
        t.description = description;
        t.occurredAt = occurredAt;
        return repo.createTxn(t);
    }

    /** Taps the nearest clickable view that holds the text. */
    public static void tap(Activity a, String text) {
        View v = find(a, text);
        if (v == null) throw new AssertionError("no view shows " + text + " in " + texts(a));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }
}
