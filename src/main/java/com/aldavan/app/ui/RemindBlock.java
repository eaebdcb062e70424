package com.aldavan.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.aldavan.app.core.Remind;
import com.aldavan.app.core.Theme;
import com.aldavan.app.core.Ui;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 「自动提醒」区块：列出本机提醒（开关 / 编辑 / 删除 / 添加），
 * 以及 remind 动作打开的设置弹窗（预填动作字段，同 key 的已有提醒就改那一条）。
 */
public class RemindBlock {
    private static final String[] REPEATS = {"once", "daily", "weekly"};
    private static final String[] REPEAT_NAMES = {"一次", "每天", "每周"};

    private final PageHost host;
    private final Context ctx;

    public RemindBlock(PageHost host, PageView pv) {
        this.host = host; this.ctx = host.ctx();
    }

    public View build(JSONObject b) {
        LinearLayout card = Ui.card(ctx);
        LinearLayout.LayoutParams lp = Ui.wm();
        lp.topMargin = Ui.dpi(ctx, b.optInt("gap", 10));
        card.setLayoutParams(lp);
        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.tv(ctx, b.optString("title", "⏰ 我的提醒"), 14.5f, Theme.text, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView add = Ui.tv(ctx, "＋ 添加", 12.5f, Theme.primary, true);
        add.setBackground(Ui.round(Theme.chip, 999, ctx));
        add.setPadding(Ui.dpi(ctx, 12), Ui.dpi(ctx, 6), Ui.dpi(ctx, 12), Ui.dpi(ctx, 6));
        head.addView(add);
        card.addView(head, Ui.wm());
        final LinearLayout list = Ui.col(ctx);
        card.addView(list, Ui.wm());
        add.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { dialog(new Remind.Item()); }
        });
        fill(list);
        return card;
    }

    private void fill(final LinearLayout list) {
        list.removeAllViews();
        List<Remind.Item> all = Remind.all(ctx);
        if (all.isEmpty()) {
            TextView e = Ui.tv(ctx, "还没有提醒，点「添加」或活动页的「提醒我」", 12.5f, Theme.textMute, false);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, Ui.dpi(ctx, 16), 0, Ui.dpi(ctx, 8));
            list.addView(e, Ui.wm());
            return;
        }
        for (final Remind.Item it : all) {
            LinearLayout row = Ui.row(ctx);
            row.setPadding(0, Ui.dpi(ctx, 10), 0, 0);
            LinearLayout txt = Ui.col(ctx);
            txt.addView(Ui.tv(ctx, it.title, 13.5f, Theme.text, true));
            TextView when = Ui.tv(ctx, it.whenText() + "（" + it.repeatText() + "）· "
                    + (it.enabled ? Remind.untilText(it) : "已关闭"), 11.5f, Theme.textMute, false);
            when.setPadding(0, Ui.dpi(ctx, 3), 0, 0);
            txt.addView(when);
            row.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView edit = Ui.tv(ctx, "编辑", 12f, Theme.primary, false);
            edit.setPadding(Ui.dpi(ctx, 8), Ui.dpi(ctx, 6), Ui.dpi(ctx, 8), Ui.dpi(ctx, 6));
            edit.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { dialog(it); }
            });
            row.addView(edit);
            TextView del = Ui.tv(ctx, "删除", 12f, Theme.danger, false);
            del.setPadding(Ui.dpi(ctx, 8), Ui.dpi(ctx, 6), Ui.dpi(ctx, 8), Ui.dpi(ctx, 6));
            del.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { Remind.remove(ctx, it.id); fill(list); }
            });
            row.addView(del);
            Switch sw = new Switch(ctx);
            sw.setChecked(it.enabled);
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton b, boolean on) {
                    it.enabled = on;
                    Remind.upsert(ctx, it);
                    fill(list);
                }
            });
            row.addView(sw);
            list.addView(row, Ui.wm());
        }
    }

    /** remind 动作：字段均为字符串；同 key 已有提醒就编辑那一条 */
    public void openFromAction(JSONObject cfg) {
        Remind.Item it = Remind.findByKey(ctx, cfg.optString("key"));
        dialog(it != null ? it : Remind.Item.from(cfg));
    }

    private void dialog(final Remind.Item it) {
        LinearLayout col = Ui.col(ctx);
        int p = Ui.dpi(ctx, 16);
        col.setPadding(p, p, p, p);
        final EditText title = field(col, "提醒标题", it.title, false);
        final EditText hour = field(col, "时（0~23）", String.valueOf(it.hour), true);
        final EditText minute = field(col, "分（0~59）", String.valueOf(it.minute), true);

        final String[] repeat = {it.repeat};
        final int[] wd = {it.wd < 1 || it.wd > 7 ? 1 : it.wd};
        LinearLayout reps = Ui.row(ctx);
        final LinearLayout wds = Ui.row(ctx);
        final EditText date = field(null, "日期 yyyy-MM-dd", it.date, false);
        final TextView[] repBtns = new TextView[3];
        final TextView[] wdBtns = new TextView[7];
        final Runnable paint = new Runnable() { @Override public void run() {
            for (int i = 0; i < 3; i++) chip(repBtns[i], REPEATS[i].equals(repeat[0]));
            for (int i = 0; i < 7; i++) chip(wdBtns[i], wd[0] == i + 1);
            wds.setVisibility("weekly".equals(repeat[0]) ? View.VISIBLE : View.GONE);
            date.setVisibility("once".equals(repeat[0]) ? View.VISIBLE : View.GONE);
        }};
        for (int i = 0; i < 3; i++) {
            final int k = i;
            repBtns[i] = Ui.tv(ctx, REPEAT_NAMES[i], 12.5f, Theme.textSoft, true);
            repBtns[i].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { repeat[0] = REPEATS[k]; paint.run(); }
            });
            reps.addView(repBtns[i], chipLp());
        }
        for (int i = 0; i < 7; i++) {
            final int k = i + 1;
            wdBtns[i] = Ui.tv(ctx, Remind.wdName(k), 12.5f, Theme.textSoft, true);
            wdBtns[i].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { wd[0] = k; paint.run(); }
            });
            wds.addView(wdBtns[i], chipLp());
        }
        LinearLayout.LayoutParams rl = Ui.wm();
        rl.topMargin = Ui.dpi(ctx, 10);
        col.addView(reps, rl);
        LinearLayout.LayoutParams wl = Ui.wm();
        wl.topMargin = Ui.dpi(ctx, 8);
        col.addView(wds, wl);
        LinearLayout.LayoutParams dl = Ui.wm();
        dl.topMargin = Ui.dpi(ctx, 8);
        col.addView(date, dl);
        final EditText adv = field(col, "提前几分钟", String.valueOf(it.advance), true);
        paint.run();

        final AlertDialog dlg = new AlertDialog.Builder(ctx)
                .setTitle(it.id.length() > 0 ? "编辑提醒" : "设置提醒").setView(col)
                .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        dlg.show();
        // 显示后再接管保存按钮，校验失败时弹窗不关
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String t = title.getText().toString().trim();
                int h = num(hour), m = num(minute), a = num(adv);
                String d = date.getText().toString().trim();
                if (t.length() == 0) { host.toast("请填写提醒标题"); return; }
                if (h < 0 || h > 23 || m < 0 || m > 59) { host.toast("时间不正确"); return; }
                if (a < 0) { host.toast("提前分钟数不正确"); return; }
                if ("once".equals(repeat[0]) && !isDate(d)) { host.toast("请填写日期，如 2026-12-31"); return; }
                it.title = t; it.hour = h; it.minute = m; it.advance = a;
                it.repeat = repeat[0]; it.wd = wd[0]; it.date = d; it.enabled = true;
                Remind.upsert(ctx, it);
                host.toast("已设置：" + it.whenText() + "，" + Remind.untilText(it));
                dlg.dismiss();
                host.refresh();
            }
        });
    }

    private EditText field(LinearLayout col, String hint, String val, boolean number) {
        EditText et = LoginBlock.input(ctx, hint, false);
        if (number) et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setText(val);
        if (col != null) {
            LinearLayout.LayoutParams lp = Ui.wm();
            lp.topMargin = Ui.dpi(ctx, 8);
            col.addView(et, lp);
        }
        return et;
    }

    private LinearLayout.LayoutParams chipLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.rightMargin = Ui.dpi(ctx, 4);
        return lp;
    }

    private void chip(TextView t, boolean on) {
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dpi(ctx, 7), 0, Ui.dpi(ctx, 7));
        t.setTextColor(on ? 0xFFFFFFFF : Theme.textSoft);
        t.setBackground(Ui.round(on ? Theme.primary : Theme.chip, 999, ctx));
    }

    private static int num(EditText et) {
        try { return Integer.parseInt(et.getText().toString().trim()); } catch (Throwable t) { return -1; }
    }

    private static boolean isDate(String d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        f.setLenient(false);
        try { return d.length() == 10 && f.parse(d) != null; } catch (Throwable t) { return false; }
    }
}
