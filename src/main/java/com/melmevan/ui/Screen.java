/*
 * The base of every screen: holds the activity and its repo, and builds the pieces that the screens
 * share (page, scrolling body, top bar, section titles, rows for accounts and transactions) from Ui
 * and Money. MainActivity calls build() on the top screen at each render.
 */
package com.melmevan.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melmevan.R;
import com.melmevan.data.Dates;
import com.melmevan.data.Models.Account;
import com.melmevan.data.Models.Txn;
import com.melmevan.data.Money;
import com.melmevan.data.Repo;

/** One page of the app, rebuilt by MainActivity.render(). */
public abstract class Screen {
    protected final MainActivity act;
    /** Set again by MainActivity.render() before each build, as a backup or restore reopens the database. */
    protected Repo repo;

    protected Screen(MainActivity act) {
        this.act = act;
        this.repo = act.repo();
    }

    public abstract View build();

    /** The page's root: a full-size column on the background colour. */
    protected LinearLayout page() {
        LinearLayout root = Ui.column(act);
        root.setBackgroundColor(Ui.color(act, R.attr.c_bg));
        return root;
    }

    /** The padded column that scroller() wraps. */
    protected LinearLayout content() {
        LinearLayout body = Ui.column(act);
        body.setPadding(Ui.dp(act, 16), Ui.dp(act, 8), Ui.dp(act, 16), Ui.dp(act, 24));
        return body;
    }

    protected View scroller(LinearLayout body) {
        ScrollView scroll = new ScrollView(act);
        scroll.addView(body);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return scroll;
    }

    /** Title and subtitle, with an action view and a back view at the sides when given. */
    protected View topBar(String title, String subtitle, View action, View back) {
        LinearLayout bar = Ui.row(act, Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(act, 16), Ui.dp(act, 12), Ui.dp(act, 16), Ui.dp(act, 8));
        if (back != null) bar.addView(back);
        LinearLayout labels = Ui.column(act);
        labels.addView(Ui.text(act, title, 20, R.attr.c_text, true));
        if (subtitle != null && !subtitle.isEmpty()) {
            labels.addView(Ui.text(act, subtitle, 12, R.attr.c_text_muted, false));
        }
        labels.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Ui.margin(labels, 8, 0, 8, 0);
        bar.addView(labels);
        if (action != null) bar.addView(action);
        return bar;
    }

    protected View backButton() {
        return iconAction(R.drawable.ic_back, v -> act.back());
    }

    protected View iconAction(int drawable, View.OnClickListener listener) {
        View icon = Ui.badge(act, drawable, R.attr.c_text, R.attr.c_surface);
        icon.setClickable(true);
        icon.setOnClickListener(listener);
        return icon;
    }

    protected TextView sectionTitle(String title) {
        TextView t = Ui.text(act, title, 15, R.attr.c_text, true);
        Ui.margin(t, 0, 16, 0, 8);
        return t;
    }

    protected TextView caption(String value) {
        TextView t = Ui.text(act, value, 11.5f, R.attr.c_text_muted, false);
        Ui.margin(t, 0, 6, 0, 6);
        return t;
    }

    protected View divider() { return Ui.divider(act); }

    /** A label on one side and its value on the other. */
    protected View detailRow(String label, String value) {
        LinearLayout row = Ui.row(act, Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(act, 6), 0, Ui.dp(act, 6));
        TextView l = Ui.text(act, label, 13, R.attr.c_text_muted, false);
        l.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(l);
        row.addView(Ui.text(act, value, 13, R.attr.c_text, true));
        return row;
    }

    protected void toast(String message) { Ui.toast(act, message); }

    protected String money(long minor) { return Money.format(minor, act.currency()); }

    protected String plain(long minor) { return Money.plain(minor); }

    /** A small card with a label over a coloured figure. */
    protected View statCard(String label, String value, int colorAttr) {
        LinearLayout card = Ui.card(act);
        card.addView(Ui.text(act, label, 12, R.attr.c_text_muted, false));
        card.addView(Ui.number(act, value, 16, colorAttr));
        return card;
    }

    /** An account's name, type and balance; archived ones are shown when showArchived. */
    protected View accountRow(Account a, boolean showArchived, View.OnClickListener listener) {
        LinearLayout row = Ui.row(act, Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 8));
        row.addView(Ui.badge(act, R.drawable.ic_wallet, R.attr.c_primary, R.attr.c_surface));
        LinearLayout labels = Ui.column(act);
        labels.addView(Ui.text(act, a.name, 14, R.attr.c_text, true));
        if (showArchived && a.archived) labels.addView(Ui.text(act, "مؤرشف", 11, R.attr.c_text_muted, false));
        labels.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Ui.margin(labels, 10, 0, 10, 0);
        row.addView(labels);
        row.addView(Ui.number(act, Money.format(a.balance, a.currency), 14,
                a.balance < 0 ? R.attr.c_expense : R.attr.c_text));
        if (listener != null) row.setOnClickListener(listener);
        return row;
    }

    /** A transaction's description, category, account and date, with its signed amount; opens its detail. */
    protected View txnRow(Txn t) {
        LinearLayout row = Ui.row(act, Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(act, 8), 0, Ui.dp(act, 8));
        boolean in = "income".equals(t.type) || "debt_in".equals(t.type) || "debt_collect".equals(t.type);
        boolean transfer = "transfer".equals(t.type);
        row.addView(Ui.badge(act, transfer ? R.drawable.ic_transfer : in ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up,
                transfer ? R.attr.c_primary : in ? R.attr.c_income : R.attr.c_expense, R.attr.c_surface));
        LinearLayout labels = Ui.column(act);
        String title = t.description != null && !t.description.isEmpty() ? t.description
                : t.categoryName != null ? t.categoryName : t.type;
        labels.addView(Ui.text(act, title, 14, R.attr.c_text, true));
        String account = transfer ? t.accountName + " ← " + t.toAccountName : t.accountName;
        labels.addView(Ui.text(act, (account == null ? "" : account + " · ") + Dates.shortDate(t.occurredAt),
                11.5f, R.attr.c_text_muted, false));
        labels.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Ui.margin(labels, 10, 0, 10, 0);
        row.addView(labels);
        String amount = transfer ? money(t.amount) : (in ? "+" : "-") + money(t.amount);
        row.addView(Ui.number(act, amount, 14, transfer ? R.attr.c_text : in ? R.attr.c_income : R.attr.c_expense));
        row.setOnClickListener(v -> act.push(new TxDetailScreen(act, t.id)));
        return row;
    }
}
