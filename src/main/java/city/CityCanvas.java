/*
 * Shows a formatted page on a MIDP canvas, scrolls it line by line and keeps a hyperlink cursor on
 * it. Key presses, pointer taps and soft commands are turned into item runs, history moves, or
 * calls to the page's ON-scripts. setContext installs a page and sets up scroll, commands, the
 * transition effect, the timer and page music. paint draws background cells, then the lines inside
 * the clip, then the notice. While an effect, notice or timer is pending, paint requeues run
 * through callSerially. Every event handler and paint lock on main, so input, painting and page
 * changes never interleave.
 */
package city;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CityCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * Default delay handed to Notice by the notify helpers that take no delay argument.
     */
    private final static int I_ONSCREEN = 1600;

    public Main main = null;
    public boolean cmdDisabled = false;
    public boolean abortOnHide = false;

    public FrameContext ctx = null;

    public int scrollY = 0;
    public int scrollMax = 0;
    private int scrollStep = 1;
    private boolean m_bScrollSpeed = true;

    /**
     * Holds an item index plus one, or -1 when nothing is pending. runItem(index, false) sets it
     * and run consumes it. paintItem compares it with a hyperlink's key byte to draw that link as
     * active.
     */
    private int pendingIdx = -1;
    /**
     * Last command bit set from getCommandMask. setContext rebuilds the soft commands only when a
     * new mask differs from this one.
     */
    public int cmdMask = 0;

    private Effect effect = null;

    public Notice notice = null;

    /**
     * SoundPlayer started for the page's music. Setting it to null is how the canvas lets go of
     * the player.
     */
    public SoundPlayer autoThread = null;
    /**
     * Timer origin; 0 means no timer is running. Negative page delays and positive setNext deltas
     * are offsets from this value.
     */
    public long startTime = 0;
    private long lastTime = 0;
    /**
     * Deadline at which run fires the timer item or the on-auto script; 0 disables it.
     */
    public long nextTime = 0;

    /**
     * Nesting depth of on-auto scripts started from setContext. keyAction can load a new page,
     * which calls setContext again, so this is capped at 3.
     */
    private int onDepth = 0;

    /**
     * Lock mode: while set, keys and taps are ignored and getCommandMask offers only exit and
     * unlock.
     */
    private boolean m_bLock = false;

    public CityCanvas(Main main) {
        this.main = main;
        setCommandListener(this);
    }

    /**
     * Order matters: the page must be laid out before isReady, scrollMax and the cursor can be
     * computed, and the command mask must be set before the effect and timer are set up.
     */
    public void setContext(FrameContext ctx, int action, boolean cache, boolean scrollReset, boolean disableCmd) {
        pendingIdx = -1;
        effect = null;
        // A new layout is built by Formatter when caching is asked for or the page has no line
        // records. Otherwise the passed context is reused as it is.
        if (cache || ctx._q == null) {
            this.ctx = new Formatter(main, ctx, getWidth(), getHeight()).page;
        } else {
            this.ctx = ctx;
        }

        // для сцены режима 1 без действия прокрутка остаётся прежней
        if (this.ctx._e9.mode != 1 || action != 0) {
            // scrollReset starts at the top. Otherwise the offset that getContext stored in the
            // passed context is restored.
            if (scrollReset) {
                scrollY = 0;
            } else
                scrollY = ctx.m_iYss;
        }

        // disableCmd forces the command-less mode and makes hideNotify call main.abort. Otherwise
        // commands are off only for pages that isSpecial reports.
        if (disableCmd) {
            abortOnHide = true;
            cmdDisabled = true;
        } else {
            abortOnHide = false;
            cmdDisabled = this.ctx._3.isSpecial(this.ctx.frameId);
        }

        // Without line records and key actions there is nothing to scroll or bind, so setup stops
        // here.
        if (!isReady())
            return;

        scrollMax = getYsMax(getHeight());

        int option[] = main.m_settings.m_aiOption;
        int option0 = option[0];
        int option1 = option[1];

        // Key-repeat acceleration of scrolling is on while bit 0x40 of option1 is clear.
        m_bScrollSpeed = (option1 & 0x40) == 0;

        int cmdMask = getCommandMask(option0, option1);
        // All twelve commands are removed before any are added, so the set on screen matches the
        // bits exactly.
        if (cmdMask != this.cmdMask) {
            this.cmdMask = cmdMask;
            removeCommand(Main.selectCommand);
            removeCommand(Main.lockCommand);
            removeCommand(Main.ulockCommand);
            removeCommand(Main.helpCommand);
            removeCommand(Main.root0Command);
            removeCommand(Main.storeCommand);
            removeCommand(Main.exitCommand);
            removeCommand(Main.starCommand);
            removeCommand(Main.hashCommand);
            removeCommand(Main.backCommand);
            removeCommand(Main.nextCommand);
            removeCommand(Main.prevCommand);

            if ((cmdMask & 0x10) != 0)
                addCommand(Main.selectCommand);

            if ((cmdMask & 0x40) != 0)
                addCommand(Main.ulockCommand);

            if ((cmdMask & 8) != 0) {
                addCommand(Main.starCommand);
                addCommand(Main.hashCommand);
                addCommand(Main.backCommand);
                addCommand(Main.nextCommand);
            }

            if ((cmdMask & 1) != 0)
                addCommand(Main.helpCommand);

            if ((cmdMask & 4) != 0)
                addCommand(Main.storeCommand);

            if ((cmdMask & 0x80) != 0)
                addCommand(Main.prevCommand);

            if ((cmdMask & 0x20) != 0)
                addCommand(Main.lockCommand);

            if ((cmdMask & 0x100) != 0)
                addCommand(Main.root0Command);

            if ((cmdMask & 2) != 0)
                addCommand(Main.exitCommand);
        }

        // Effects run only with commands enabled and bit 4 of option0 clear. An action encodes
        // (index << 8 | mode) + 1; for example 516 becomes 515, which gives mode 3 and index 2. An
        // index of 0 means no effect.
        if (!cmdDisabled && (option0 & 4) == 0) {
            int index = this.ctx._e9.effectForward;
            int mode = this.ctx._e9.effectMode;
            if (action != 0) { // эффект задан действием: (index << 8 | mode) + 1
                action--;
                mode = action & 0xff;
                index = (action >> 8) & 0xff;
            }
            if (index != 0)
                this.effect = new Effect(this, index, mode);
        }

        boolean autoScript = (option0 & 0x800) == 0;

        // The previous player is dropped unless auto is enabled, the new page has no music of its
        // own, and keepMusic is nonzero. Only in that case does the old music carry on.
        if (!autoScript || this.ctx.music != null || this.ctx._e9.keepMusic == 0) {
            autoThread = null;
        }
        boolean autoRun = autoScript && this.ctx.music != null;

        // No timer when the page has no delay, when it was reached by an action, or after a script
        // error. A negative delay counts from startTime: with delay -3000, nextTime is startTime +
        // 3000. A positive delay counts from the last firing. Pages with music wait 5000 more.
        if (this.ctx._e9.timerDelay == 0 || action != 0 || Script.m_bScriptError) {
            nextTime = lastTime = startTime = 0;
        } else {
            if (autoRun || startTime == 0)
                startTime = lastTime = System.currentTimeMillis();
            if (this.ctx._e9.timerDelay < 0) {
                nextTime = startTime - this.ctx._e9.timerDelay;
            } else {
                nextTime = lastTime + this.ctx._e9.timerDelay;
            }
            if (autoRun)
                nextTime += 5000;
        }

        if (autoRun) {
            autoThread = new SoundPlayer(this, this.ctx.music);
            autoThread.start();
        }

        // A vibration of -1 means the page does not vibrate.
        if (this.ctx._e9.vibration != -1) {
            main.m_display.vibrate(this.ctx._e9.vibration);
        }

        // курсор
        if (this.ctx.m_iCursor == 0)
            cursorDown(true);
        else if (scrollY == 0 && !cursorSet(cursorFind(this.ctx.m_iCursor))) {
            this.ctx.m_iCursor = 0;
            cursorDown(true);
        }

        repaint();

        // The on-auto script receives the key code of timerItem, and its result is executed at
        // once (bWait true) rather than deferred.
        if (this.ctx._e9.m_iOnAuto != -1 && onDepth < 3) {
            if (startTime == 0)
                startTime = lastTime = System.currentTimeMillis();
            onDepth++;
            int key = onScript(this.ctx._e9.m_iOnAuto, keyFromOffset(this.ctx._e9.timerItem));
            onDepth--;
            keyAction(key, true);
        }
    }

    /**
     * Acts only while page music plays, and then shows the new level index for 500.
     */
    public void playUpDown(boolean up) {
        if (autoThread != null) {
            autoThread.playUpDown(up);
            notifyMessage("Громкость " + (main.m_settings.getAudioLevelIndex()), 500);
        }
    }

    /**
     * Clamps into 0..scrollMax; for example, with scrollMax 300 a request of 500 gives 300. The
     * cursor is moved only if it scrolled out of view. The page is flagged through m_bRepaint
     * instead of repaint, and the clamped value is returned.
     */
    public int setScroll(int scrollY) {
        int old = this.scrollY;
        this.scrollY = Math.max(0, Math.min(scrollMax, scrollY));
        if (this.scrollY > old) {
            cursorDownS();
            this.ctx.m_bRepaint = true;
        } else if (this.scrollY < old) {
            cursorUpS();
            this.ctx.m_bRepaint = true;
        }
        return this.scrollY;
    }

    /**
     * With delta 0 the deadline is re-armed from the page delay. A positive delta is an offset
     * from startTime. A negative delta counts from now: with startTime 1000, now 5000 and delta
     * -2000, nextTime is 7000 and 6000 is returned, the deadline relative to startTime.
     */
    public int setNext(int delta) {
        if (delta == 0) {
            if (ctx._e9.timerDelay < 0) {
                nextTime = startTime - ctx._e9.timerDelay;
            } else {
                nextTime = System.currentTimeMillis() + ctx._e9.timerDelay;
            }
        } else if (delta > 0) {
            nextTime = startTime + delta;
        } else {
            nextTime = System.currentTimeMillis() - delta;
        }
        repaint();
        return (int) (nextTime - startTime);
    }

    public int elapsed() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Bit 2 (exit) is set while bit 0x20 of option is clear, and it is the only bit when commands
     * are disabled. When option1 bit 4 is set, a locked canvas gets only exit plus unlock (0x40);
     * otherwise lock (0x20) is added. Bits 0x80 and 0x100 are added in every other case. Bit 8
     * follows option bit 0x200000, which pointerPress sets.
     */
    private int getCommandMask(int option, int option1) {
        int mask = (option & 0x20) == 0 ? 2 : 0; // выход
        if (cmdDisabled)
            return mask;

        if ((option1 & 4) != 0) {
            if (m_bLock)
                return mask | 0x40;
            else
                mask |= 0x20;
        }

        mask |= 0x80;

        if (ctx._3.isPlainCity(ctx.frameId))
            mask |= 1; // помощь

        if (ctx._3.hasHeaderFrame(30))
            mask |= 4;

        if ((option & 0x200000) != 0) {
            mask |= 8;
        }

        if ((option1 & 1) == 0 && (option1 & 2) != 0) {
            mask |= 0x10;
        }

        return mask | 0x100;
    }

    /**
     * Both the line records and the key actions must exist before painting, scrolling or input can
     * use the page.
     */
    public boolean isReady() {
        return ctx._q != null && ctx.keyActions != null;
    }

    /**
     * Stores the scroll offset in the page, so a page handed to history returns to the same
     * position through setContext.
     */
    public FrameContext getContext() {
        ctx.m_iYss = scrollY;
        return ctx;
    }

    // --------------------------------------------------

    public void notify(String msg, int bg, int delay) {
        // A null message clears the current notice.
        notice = msg == null ? null : new Notice(this, msg, bg, delay);
        repaint();
    }

    public void notifyMessage(String msg, int delay) {
        notify(msg, 0xD0, delay);
    }

    public void notifyMessage(String msg) {
        notify(msg, 0xD0, I_ONSCREEN);
    }

    public void notifyOK(String msg) {
        notify(msg, 0xD000, I_ONSCREEN);
    }

    public void notifyError(String msg) {
        notify(msg, 0xD00000, I_ONSCREEN);
    }

    /**
     * Serial worker queued by paint, runItem and itself. A deferred item comes first, then an
     * effect step, then the timer check. The 444 sleep happens outside the lock, so input is not
     * blocked while it idles.
     */
    public void run() {
        boolean repeat = false;
        boolean wait = false;

        synchronized (main) {
            if (pendingIdx != -1) {
                // pendingIdx holds index + 1, so subtracting one recovers the item index.
                runItem(pendingIdx - 1);
                return;
            }
            if (effect != null) {
                effect.calc();
                repeat = true;
            }
            if (!Script.m_bScriptError && nextTime != 0) {
                long delta = System.currentTimeMillis() - nextTime;
                // Once the deadline has passed, the timer fires once: nextTime is cleared, and the
                // on-auto script runs if there is one, otherwise timerItem runs at once.
                if (delta >= 0) {
                    stopEffect();
                    lastTime = nextTime;
                    nextTime = 0;
                    if (ctx._e9.m_iOnAuto != -1) {
                        int i = onScript(ctx._e9.m_iOnAuto, keyFromOffset(ctx._e9.timerItem));
                        keyAction(i, true);
                        return;
                    }
                    runItem(ctx._e9.timerItem, true);
                    return;
                }
                // The deadline is not reached yet, so run requeues itself and keeps polling.
                wait = true;
            }
        }

        if (repeat) {
            repaint();
        } else if (wait) {
            main.m_display.callSerially(this);
        } else {
            // ничего не ждём: короткая пауза и перерисовка
            try {
                Thread.sleep(444);
            } catch (Exception e) {
            }
            repaint();
        }
    }

    // -------------------------------------------------------

    public void commandAction(Command command, Displayable d) {
        // skipAuto is called before taking the lock on main.
        main.skipAuto();
        synchronized (main) {
            handleCommand(command);
        }
    }

    private void handleCommand(Command command) {
        // Any command clears a previous script error. Exit is the only command still handled while
        // commands are disabled.
        Script.m_bScriptError = false;

        if (command == Main.exitCommand) // exit
        {
            main.exit(true);
            return;
        } else if (cmdDisabled)
            return;

        if (command == Main.helpCommand) { // help
            FrameContext ctx = getContext();
            main.m_history.setUndo(ctx);
            main.help(ctx);
        } else if (command == Main.storeCommand) { // hran
            FrameContext ctx = getContext();
            main.m_history.setUndo(ctx);
            main.hran(ctx);
        } else if (command == Main.backCommand || command == Main.prevCommand) { // undo
            // Encodes the back effect as (effectBack << 8 | effectMode) + 1, which is the form
            // setContext decodes. For example, effectBack 2 with mode 3 gives 516.
            int action = (ctx._e9.effectBack << 8) | ctx._e9.effectMode;
            main.undo(getContext(), action + 1);
        } else if (command == Main.nextCommand) { // redo
            main.redo(getContext());
        } else if (command == Main.starCommand) { // home
            FrameContext ctx = getContext();
            // Clearing the line records and style before storing the undo entry makes setContext
            // lay the page out again through Formatter when it is restored.
            ctx._q = null;
            ctx._3.style = null;
            main.m_history.setUndo(ctx);
            main.star(UndoHistory.isMQ(ctx));
        } else if (command == Main.hashCommand) // root
        {
            stopPlayer();
            main.root();
        } else if (command == Main.root0Command) // root 0
        {
            stopPlayer();
            main.root0();
        } else if (command == Main.lockCommand) // mode lock
        {
            // m_bLock is read by getCommandMask and by every input handler, so the command set
            // changes when the page is displayed again.
            m_bLock = true;
            main.setDisplay(getContext());
        } else if (command == Main.ulockCommand) // mode -lock
        {
            m_bLock = false;
            main.setDisplay(getContext());
        } else if (command == Main.selectCommand && ctx.m_iCursor != 0) {
            // Runs the cursor's item deferred, the same way a FIRE key does.
            runItem(ctx.m_iCursor - 1, false); // доп команда
        }
    }

    // -------------------------------------------------------

    private boolean stopPlayer() {
        // Returns whether music or a timer was stopped. The # action uses this so that a first
        // press stops playback and only a later press goes to root.
        if (autoThread != null || startTime != 0) {
            autoThread = null;
            nextTime = lastTime = startTime = 0;
            return true;
        }
        return false;
    }

    // -------------------------------------------------------

    protected void sizeChanged(int w, int h) {
        synchronized (main) {
            // Only the scroll limit depends on the size; the layout itself is not rebuilt here.
            scrollMax = getYsMax(h);
        }
    }

    protected void paint(Graphics g) {
        synchronized (main) {
            if (!isReady())
                return;

            boolean repeat = false;
            if (effect != null) {
                // setClip returning false means the effect has finished, so it is dropped.
                if (effect.setClip(g))
                    repeat = true;
                else
                    effect = null;
            }

            erase(g);

            // The page is painted in layer 1 before the lines and layer 0 after them.
            ctx.paint(g, 1);

            g.setColor(0);
            int clipStartY = g.getClipY() + scrollY;
            int clipEndY = clipStartY + g.getClipHeight();
            int y = 0, i = 0;
            // пропускаем невидимую часть окна
            while (i < ctx._q.length) {
                int lineH = K.m_(ctx._q[i], 0);
                if (y + lineH > clipStartY)
                    break;
                y += lineH;
                i++;
            }
            // заполняем видимую часть окна
            while (i < ctx._q.length && y < clipEndY)
                y = paintLine(g, y, ctx._q[i++]);

            ctx.paint(g, 0);

            if (notice != null) {
                if (notice.paint(g))
                    repeat = true;
                else
                    notice = null;
            }

            // Keeps run scheduled while anything animates or a timer deadline is set. This is how
            // the timer gets polled.
            if (repeat || nextTime != 0) {
                main.m_display.callSerially(this);
            }
        }
    }

    // ----------------------------------------------

    protected void keyPressed(int keyCode) {
        main.skipAuto();
        synchronized (main) {
            keyPress(keyCode);
        }
    }

    /**
     * While an exchange runs in light mode, every key is swallowed, and KEY_NUM1 aborts the
     * exchange.
     */
    private void keyPress(int keyCode) {
        ExchangeThread exchange = main.getExchange();
        if (exchange != null && exchange.m_bLight) {
            if (keyCode == Canvas.KEY_NUM1)
                exchange.abort();
            return;
        }

        stopEffect();

        if (m_bLock)
            return;

        Script.m_bScriptError = false;

        int key = mapKey(keyCode);

        if (ctx._e9.m_iOnKey != -1) {
            // FIRE with an active cursor is replaced by that link's key code, so the onKey script
            // sees which link was chosen.
            if (key == 16 && ctx.m_iCursor != 0) // действие над активной гиперссылкой
                key = keyFromOffset(ctx.m_iCursor - 1);
            key = onScript(ctx._e9.m_iOnKey, key); // дополнительная настройка хоткеев
            keyAction(key, false);
            return;
        }

        keyAction(mapKeyAlt(key), false);
    }

    /**
     * Action codes: 1..9 run items 0..8, 0 runs item 9 or shows elapsed time, and codes above 20
     * run item action-11 (21 runs item 10). 10 is home, 11 is stop or root, 12 is back, 13 is up,
     * 14 is redo or scroll, 15 is down and 16 runs the cursor item. -1 and 17..20 do nothing.
     */
    private void keyAction(int action, boolean bWait) {
        scrollStep = 1;

        if (action >= 1 && action <= 9) {
            runItem(action - 1, bWait);
        } else if (action == 0) {
            // выбор последнего пункта
            if (ctx.keyActions.length > 9)
                runItem(9, bWait);
            else
                notifyTime();
        } else if (action > 20) { // нажатие гиперссылки программно
            runItem(action - 11, bWait);
        } else if (!cmdDisabled && action == 10) { // * Home
            FrameContext ctx = getContext();
            main.m_history.setUndo(ctx);
            main.star(UndoHistory.isMQ(ctx));
        } else if (!cmdDisabled && action == 11) { // # стоп плеера или root
            if (!stopPlayer())
                main.root();
        } else if (action == 13) { // up
            scrollUp();
        } else if (action == 15) { // down
            scrollDown();
        } else if (!cmdDisabled && action == 12) { // back
            int a = (ctx._e9.effectBack << 8) | ctx._e9.effectMode;
            main.undo(getContext(), a + 1);
        } else if (!cmdDisabled && action == 14) { // redo/+100
            if (main.m_history.hasRedo()) {
                main.redo(getContext());
            } else {
                // When there is nothing to redo, a single scroll moves up to 100 lines. scrollStep
                // is restored to 1 afterwards.
                scrollStep = 100;
                scrollDown();
                scrollStep = 1;
            }
        } else if (action == 16 && ctx.m_iCursor != 0) { // exec
            runItem(ctx.m_iCursor - 1, bWait);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (main) {
            scrollStep = 1;
            if (m_bLock)
                return;
            // The release script's result is ignored, and it is skipped after a script error.
            if (!Script.m_bScriptError && ctx._e9.m_iOnRelease != -1)
                onScript(ctx._e9.m_iOnRelease, mapKey(keyCode));
        }
    }

    protected void keyRepeated(int keyCode) {
        synchronized (main) {
            if (m_bLock)
                return;
            // Each repeat makes one scroll cover one more line; press and release reset it to 1.
            // Only up and down act on repeat.
            if (m_bScrollSpeed)
                scrollStep++;
            int key = mapKey(keyCode);
            if (ctx._e9.m_iOnKey != -1)
                key = onScript(ctx._e9.m_iOnKey, key);
            else
                key = mapKeyAlt(key);
            repeatAction(key);
        }
    }

    private void repeatAction(int action) {
        if (action == 13) { // up
            scrollUp();
        } else if (action == 15) { // down
            scrollDown();
        }
    }

    protected void pointerPressed(int x, int y) {
        main.skipAuto();
        synchronized (main) {
            pointerPress(x, y);
        }
    }

    private void pointerPress(int x, int y) {
        scrollStep = 1;
        if (m_bLock)
            return;

        Script.m_bScriptError = false;

        stopEffect();

        int option = main.m_settings.m_aiOption[0];
        // The stylus bit is saved and then set in option0 permanently. The first tap with no link
        // shows a notice, and later ones show elapsed time. The bit also turns on command bit 8
        // the next time setContext runs.
        main.m_settings.m_aiOption[0] |= 0x200000;

        if (ctx._e9.m_iOnStilus != -1) {
            // locate works in document coordinates, so scrollY is added to y. A hit is passed to
            // the stylus script, and the script's result runs at once.
            int i = ctx.locate(-1, x, y + scrollY);
            if (i != -1) {
                keyAction(onScript(ctx._e9.m_iOnStilus, i), true);
                return;
            }
        }

        // The right-edge top and bottom zones always scroll. With option1 bit 0x800, the left and
        // right edge zones also give back, redo, home and root.
        boolean pcmdv2 = (main.m_settings.m_aiOption[1] & 0x800) != 0;
        if (isPointerCmd(x, y, false, -1))
            scrollUp();
        else if (isPointerCmd(x, y, false, 1))
            scrollDown();
        else if (pcmdv2 && !cmdDisabled && isPointerCmd(x, y, true, 0)) {
            // назад
            int action = (ctx._e9.effectBack << 8) | ctx._e9.effectMode;
            main.undo(getContext(), action + 1);
        } else if (pcmdv2 && !cmdDisabled && isPointerCmd(x, y, false, 0)) { // redo
            if (main.m_history.hasRedo())
                main.redo(getContext());
        } else if (pcmdv2 && !cmdDisabled && isPointerCmd(x, y, true, -1)) // оглавление
        {
            FrameContext ctx = getContext();
            main.m_history.setUndo(ctx);
            main.star(UndoHistory.isMQ(ctx));
        } else if (pcmdv2 && !cmdDisabled && isPointerCmd(x, y, true, 1)) // игры/меню
        {
            if (!stopPlayer()) {
                main.root();
            }
        } else {
            // findKey returns a link key byte and keyFromOffset turns it into an action code. For
            // example, key 3 gives action 3, which runs item 2, and key 10 gives action 0, which
            // runs item 9.
            int i = findKey(y);
            if (i != 0) {
                ctx.m_iCursor = i;
                repaint();
                int action = keyFromOffset(i - 1);
                if (ctx._e9.m_iOnKey != -1) {
                    action = onScript(ctx._e9.m_iOnKey, action); // перехватываем
                    keyAction(action, true);
                } else
                    keyAction(action, false);
            } else if ((option & 0x200000) == 0) {
                notifyMessage("Стилус"); // уведомление
                repaint();
            } else {
                notifyTime();
            }
        }
    }

    // ------------------------------------------------

    private void stopEffect() {
        // Vibration is stopped only on pages that vibrate for a positive value.
        if (ctx._e9.vibration > 0) {
            main.m_display.vibrate(0);
        }
        if (effect != null || notice != null) {
            effect = null;
            notice = null;
            repaint();
        }
    }

    protected void hideNotify() {
        synchronized (main) {
            autoThread = null;
            nextTime = lastTime = startTime = 0;
            // Leaving the screen always stops music and the timer. It aborts main only when
            // setContext was asked to disable commands.
            if (abortOnHide) {
                main.abort();
            }
        }
    }

    // ----------------------------------------------

    private void runItem(int index, boolean bWait) {
        // Out-of-range indexes are ignored. A deferred run stores the index, repaints so the link
        // shows as active, and leaves navigation to run.
        if (index < ctx.keyActions.length) {
            if (bWait) {
                ctx._3.go(getContext(), ctx.keyActions[index], ctx.keyExtras[index], bWait);
            } else {
                pendingIdx = index + 1;
                repaint();
                main.m_display.callSerially(this);
            }
        }
    }

    private void runItem(int index) {
        // The pending mark is cleared before go so that the next page does not inherit it.
        pendingIdx = -1;
        ctx._3.go(getContext(), ctx.keyActions[index], ctx.keyExtras[index], false);
    }

    private void notifyTime() {
        if (startTime != 0) {
            // Adding 50 rounds to the nearest tenth: 1234 becomes 1284 and shows "+1.2", while
            // 1260 shows "+1.3".
            int t = (int) (System.currentTimeMillis() - startTime) + 50;
            int s = t / 1000;
            int d = (t % 1000) / 100;
            notifyMessage("+" + s + '.' + d);
            repaint();
        }
    }

    // -------------- Курсор ---------------------------------------------

    private Cell cursorByY(int y) {
        // Returns the cursor's cell only if the screen y, shifted into document coordinates, lies
        // inside it.
        Cell c = cursorFind(ctx.m_iCursor);
        if (c != null) {
            y += scrollY;
            if (y >= c.top && y < c.bottom)
                return c;
        }
        return null;
    }

    /**
     * Returns 0 when the next link in that direction is fully on screen and the cursor moved to
     * it, which means no scrolling. 1 means scroll and keep the cursor, because there is no
     * candidate or the current cell still extends past the edge. 3 means scroll and then step the
     * cursor.
     */
    private int cursorCheck(boolean up) {
        Cell c = up ? cursorFindUp() : cursorFindDown();
        if (c == null)
            return 1;

        int h = getHeight();
        int top = c.top - scrollY;
        int bot = c.bottom - scrollY;

        // элемент не выходит за границы окна
        if (top >= 0 && bot <= h) {
            ctx.m_iCursor = c.m_iKey;
            repaint();
            return 0;
        }

        c = cursorFind(ctx.m_iCursor);
        if (c == null)
            return 3;

        // текущий элемент выходит за край окна: прокручиваем
        return up ?
                c.top - scrollY < 0 ? 1 : 3 :
                c.bottom - scrollY > h ? 1 : 3;
    }

    private boolean cursorCheckSet(Cell c) {
        if (c != null) {
            int h = getHeight();
            // The visible part of the cell is clamped to the screen and must exceed 3 pixels. A
            // cell spanning -10..2 on screen shows 2 pixels and fails.
            int top = Math.max(0, c.top - scrollY);
            int bot = Math.min(h, c.bottom - scrollY);
            return bot - top > 3;
        }
        return false;
    }

    private boolean cursorSet(Cell c) {
        if (cursorCheckSet(c)) {
            ctx.m_iCursor = c.m_iKey;
            repaint();
            return true;
        }
        return false;
    }

    private void cursorUp() {
        cursorSet(cursorFindUp());
    }

    private void cursorUpS() {
        if (cursorNotVisible())
            cursorSet(cursorFindUp());
    }

    private void cursorDown(boolean find) {
        if (find)
            cursorSet(cursorFindDown());
    }

    private void cursorDownS() {
        if (cursorNotVisible())
            cursorSet(cursorFindDown());
    }

    private boolean cursorNotVisible() {
        int i = cursorIndex(ctx.m_iCursor);
        // True when there is no valid cursor or too little of its cell is visible.
        return i == -1 || !cursorCheckSet(ctx._9[i]);
    }

    private Cell cursorFind(int cursor) {
        int i = cursorIndex(cursor);
        return i == -1 ? null : ctx._9[i];
    }

    private Cell cursorFindUp() {
        int i = cursorIndex(ctx.m_iCursor);
        // With no current cursor the index is -1 and nothing is found upward. Cells with m_iKey 0
        // are not links and are skipped.
        if (i > 0) {
            for (i--; i >= 0; i--) {
                Cell c = ctx._9[i];
                if (c.m_iKey != 0 && cursorCheckSet(c)) {
                    return c;
                }
            }
        }
        return null;
    }

    private Cell cursorFindDown() {
        // With no cursor the scan starts at cell 0, so the first visible link is chosen.
        for (int i = cursorIndex(ctx.m_iCursor) + 1; i < ctx._9.length; i++) {
            Cell c = ctx._9[i];
            if (c.m_iKey != 0 && cursorCheckSet(c)) {
                return c;
            }
        }
        return null;
    }

    private int cursorIndex(int cursor) {
        // A cursor is valid only when cursors are enabled for the page and the key lies in
        // 1..keyActions.length. The cell is then found by a linear scan.
        if (!ctx.m_bCursor || cursor <= 0 || cursor > ctx.keyActions.length)
            return -1;
        for (int i = 0; i < ctx._9.length; i++) {
            if (ctx._9[i].m_iKey == cursor)
                return i;
        }
        return -1;
    }

    // -------------- Курсор ---------------------------------------------
    // -------------- Pointer ---------------------------------------------

    private boolean isPointerCmd(int x, int y, boolean horz, int vert) {
        // horz picks the left tenth of the width, otherwise the right tenth. vert -1, 1 and 0 pick
        // the top fifth, the bottom fifth and the middle. For example, at 240x320, x 216 or more
        // is the right edge and y 64 or less is the top.
        int w = getWidth(), w10 = w / 10;
        if (horz) {
            if (x > w10)
                return false;
        } else if (x < w - w10)
            return false;


        int h = getHeight(), h5 = h / 5;
        boolean vup = y <= h5;
        boolean vdown = y >= h - h5;
        if (vert == -1)
            return vup;
        else if (vert == 1)
            return vdown;
        return !vup && !vdown;
    }

    private int findKey(int y) {
        y += scrollY;

        int i = 0, l = 0;
        while (i < ctx._q.length) {
            byte[] pRecord = ctx._q[i];
            int lineH = K.m_(pRecord, 0);
            int t = l + lineH;
            // Both bounds are inclusive, so a tap on a boundary hits the upper line. 0 means no
            // line, or a line without a link.
            if (y >= l && y <= t) {
                return findKeyLine(pRecord);
            }
            i++;
            l = t;
        }
        return 0;
    }

    /**
     * A record holds the line height at byte 0 and the baseline at byte 2, then groups of a 2-byte
     * width, a length byte and content. Content starting 0x60 is a link whose next byte is its
     * key. Only the first link in a line is returned.
     */
    private int findKeyLine(byte[] pRecord) {
        int klen, mode;
        // группы
        for (int p = 4; p < pRecord.length; p += klen) {
            // ссылка
            p += 2;
            klen = pRecord[p++] & 255;
            // заголовок гиперссылки, mode+mid
            mode = klen != 0 ? pRecord[p] & 255 : 0;
            if (mode == 0x60) { // гиперссылка
                return pRecord[p + 1] & 255;
            }
        }
        return 0;
    }

    // -------------- Pointer ----------------------------------------

    private void erase(Graphics g) {
        int option = main.m_settings.m_aiOption[0];
        // With no background cell, neither the background nor the cells are drawn.
        if (ctx.backgroundCell == null)
            return;

        int w = getWidth(), h = getHeight();
        ctx.backgroundCell.erase(g, scrollY, option, w, h, 0);

        if (ctx._9 == null)
            return;

        int clipStartY = g.getClipY() + scrollY;
        int clipEndY = clipStartY + g.getClipHeight();

        int i = 0;
        w = getWidth();

        // The two loops assume the cells are ordered by position: cells ending above the clip are
        // skipped, and painting stops at the first cell starting below it.
        while (i < ctx._9.length && ctx._9[i].bottom <= clipStartY) {
            i++;
        }

        while (i < ctx._9.length && ctx._9[i].top < clipEndY) {
            Cell c = ctx._9[i++];
            c.paint(g, scrollY, option, w, w, h, ctx.m_iCursor);
        }
    }

    private int getYsMax(int height) {
        // For example, a 1000-high page on a 320-high screen gives 680. A page shorter than the
        // screen gives 0.
        return Math.max(0, ctx.getHeight() - height);
    }

    private void scrollUp() {
        // также проверяем статус курсора
        if (scrollY == 0) {
            cursorUp();
            return;
        }

        int action = cursorCheck(true);
        if ((action & 1) == 0)
            return;

        int h2 = getHeight() / 2;
        int y = 0, i = 0;
        while (i < ctx._q.length) {
            int lineH = K.m_(ctx._q[i], 0);
            int y2 = y + lineH;
            // пропускаем невидимую часть окна
            if (y2 <= scrollY) {
                y = y2;
                i++;
                continue;
            }
            // если линия очень большая, видна не полностью, прокручиваем к её началу
            if (lineH > h2 && y < scrollY)
                scrollY = y;
                // иначе ступенька вверх
            else
                scrollY = getScrollUp(i);
            break;
        }

        if ((action & 1) != 0)
            cursorUp();

        repaint();
    }

    private int getScrollUp(int i) {
        // ступенька вверх
        int step = Math.max(0, i - scrollStep - 1);
        int y = 0;
        // восстанавливаем позицию Y
        for (int k = 0; k < step; k++)
            y += K.m_(ctx._q[k], 0);
        return y;
    }

    private void scrollDown() {
        // также проверяем статус курсора
        if (scrollY == scrollMax) {
            cursorDown(true);
            return;
        }

        int action = cursorCheck(false);
        if ((action & 1) == 0)
            return;
        // Bit 2 of cursorCheck's result tells whether the cursor should step after scrolling.
        boolean actionCursorStep = (action & 2) != 0;

        int bot = scrollY + getHeight();
        int y = 0, y2;
        int h2 = getHeight() / 2;
        int i = 0;
        while (i < ctx._q.length) {
            int lineH = K.m_(ctx._q[i], 0);
            y2 = y + lineH;
            // если линия очень большая и видна не полностью, не прыгаем, a прокручиваем к её началу
            if (lineH > h2 && y2 > bot && y > scrollY) {
                scrollY = y;
                cursorDown(actionCursorStep);
                repaint();
                return;
            }
            // ступенька вниз
            if (y >= bot) {
                int h = getHeight();
                y = getScrollDown(y2, h - lineH, i + 1);
                scrollY = y - h;
                cursorDown(actionCursorStep);
                repaint();
                return;
            }
            y = y2;
            i++;
        }
        // дошли до конца текста: прокрутка на максимум
        scrollY = scrollMax;
        cursorDown(actionCursorStep);
        repaint();
    }

    private int getScrollDown(int y, int h, int offset) {
        // Adds lines from offset, at most scrollStep of them, while their total stays within h,
        // and returns y plus that total.
        int h_1 = 0, i = offset,
                max = Math.min(ctx._q.length, offset + scrollStep);
        while (i < max) {
            int newH = h_1 + K.m_(ctx._q[i], 0);
            if (newH > h)
                break;
            h_1 = newH;
            i++;
        }
        return y + h_1;
    }

    private int paintLine(Graphics g, int y, byte[] pRecord) {
        int x = 0;

        // высота итоговой линии
        int y2 = y + K.m_(pRecord, 0);
        // base line (точка привязки строки)
        y += K.m_(pRecord, 2);
        // группы
        int x2, klen;
        for (int p = 4; p < pRecord.length; p += klen) {
            // Each group's right edge comes from its 2-byte width. Empty groups only advance x.
            x2 = x + K.m_(pRecord, p);
            // ссылка
            p += 2;
            klen = pRecord[p++] & 255;
            // рисуем текст
            if (klen != 0)
                paintItem(g, x, y - scrollY, x2, pRecord, p, p + klen);
            x = x2;
        }
        return y2;
    }

    private void paintItem(Graphics g, int x, int y, int x2, byte[] b, int p, int end) {
        // текущие фон/цвет, режим, индекс
        int mode = b[p++] & 255;

        // With the high bit set, the low seven bits index a content image, which is drawn
        // bottom-aligned on the baseline.
        if ((mode & 0x80) != 0) { // picture
            Image img = ctx._3.getContentImage(mode & 0x7F);
            if (img != null) {
                g.drawImage(img, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
            return;
        }

        // Text uses the font index in the low six bits. Its top is set at the baseline minus the
        // font's baseline so that glyphs sit on the line. The color is reset to 0, so a preceding
        // color group tints only this text.
        if ((mode & 0xC0) == 0) {
            // рисуем текст
            Font f = setFont(g, mode & 0x3F);
            char[] c = K.T_(b, p, end);
            if (c != null) {
                // y — базовая линия строки
                g.drawChars(c, 0, c.length, x, y - f.getBaselinePosition(), Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(0);
            return;
        }

        if ((mode & 0xE0) == 0x40) { // горизонтальный див 0x40..0x5F
            // Divider modes draw two 1-pixel rules above the baseline unless bit 0x20000 of
            // option0 is set.
            if ((main.m_settings.m_aiOption[0] & 0x20000) == 0) {
                g.setColor(0xD0D0D0);
                g.fillRect(x, y - 2, x2 - x, 1);
                g.setColor(0);
                g.fillRect(x, y - 1, x2 - x, 1);
            }
            return;
        }

        switch (mode) {
            case 0x60: // гиперссылка
                int ki = b[p++] & 255;
                x += 2;
                y += main.m_fontHelper.getBottom();
                // A link is drawn active while its key byte equals pendingIdx, that is, while its
                // deferred run is waiting.
                boolean active = ki == pendingIdx;
                // рамку или изображение
                Image key = ctx.getKeyImage(ki, active);
                KeyBox pKey = main.m_fontHelper;
                if (key == null)
                    pKey.paint(g, ki, x, y, active);
                else
                    g.drawImage(key, x, y + pKey.getDy(key), Graphics.LEFT | Graphics.BOTTOM);
                break;

            case 0x78: // прогресс бар
                // The percent byte is signed. For example, with screen width 240 the bar is 230
                // wide, and 50 fills 115 of it.
                int percent = b[p++];
                int w = getWidth() - 10;
                int pw = percent * w / 100;
                int nw = w - pw;
                if (pw > 0) {
                    g.setColor(0);
                    g.fillRect(5, y - 10 + 2, pw, 6);
                }
                if (nw > 0) {
                    g.setColor(0xE0E0E0);
                    g.fillRect(5 + pw, y - 10 + 2, nw, 6);
                }
                g.setColor(0);
                g.drawRect(3, y - 10, w + 4, 10);
                break;


            case 0x79: // цвет
                // Inside the cursor's cell, the owner's cursor color overrides the stored RGB when
                // it is not transparent. The RGB bytes are then left unread, which does no harm
                // because the item ends here.
                Cell pWindow = cursorByY(y);
                if (pWindow != null && !K.isTransparent(pWindow.owner.m_iCursorColor)) {
                    g.setColor(pWindow.owner.m_iCursorColor);
                } else {
                    int r = b[p++] & 255;
                    int g1 = b[p++] & 255;
                    int b1 = b[p++] & 255;
                    g.setColor(r << 16 | g1 << 8 | b1);
                }
                break;

            case 0x7A: // изображение по индексу
                // The image index is 16 bits with the low byte first.
                int i = (b[p++] & 255) | ((b[p++] & 255) << 8);
                Image img = ctx._3.getImage(i);
                if (img != null) {
                    g.drawImage(img, x, y, Graphics.LEFT | Graphics.BOTTOM);
                }
                break;
        }
    }

    // ----------- utilites -----------------

    private Font setFont(Graphics g, int mode) {
        Font font = main.m_settings.getFont(mode);
        g.setFont(font);
        return font;
    }

    /**
     * Digits map to 0..9, * to 10 and # to 11. Game actions map to 13 (up), 15 (down), 12 (left),
     * 14 (right) and 16 (fire). Any other key acts as FIRE when option1 bit 1 is clear and bit 8
     * is set; otherwise it gives -1.
     */
    private int mapKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            return keyCode - Canvas.KEY_NUM0;
        if (keyCode == Canvas.KEY_STAR)
            return 10;
        if (keyCode == Canvas.KEY_POUND)
            return 11;

        keyCode = getGameAction(keyCode);
        if (keyCode == Canvas.UP)
            return 13;
        if (keyCode == Canvas.DOWN)
            return 15;
        if (keyCode == Canvas.LEFT)
            return 12;
        if (keyCode == Canvas.RIGHT)
            return 14;
        if (keyCode == Canvas.FIRE)
            return 16;

        // прочие клавиши как выбор, если так настроено
        int option = main.m_settings.m_aiOption[1];
        if ((option & 1) == 0 && (option & 8) != 0)
            return 16;

        return -1;
    }

    private int mapKeyAlt(int key) {
        int option = main.m_settings.m_aiOption[1];
        // цифры 2/4/5/6/8 как кнопки GAME
        if ((option & 1) == 0 && (option & 0x1000) != 0) {
            if (key == 2)
                return 13;
            if (key == 4)
                return 12;
            if (key == 5)
                return 16;
            if (key == 6)
                return 14;
            if (key == 8)
                return 15;
        }
        return key;
    }

    private int keyFromOffset(int i) {
        // Offsets 0..8 give keys 1..9, offset 9 gives 0 and larger offsets give i+11. This is the
        // inverse of keyAction, so offset 10 gives 21.
        return (i < 9) ? i + 1 : (i == 9) ? 0 : i + 11;
    }

    /**
     * Runs the page script with the one parameter. An empty result gives -1, which keyAction
     * ignores. A missing script, a flagged error or a non-integer result all reach the stop path,
     * which clears the timers, reports the error and returns -1.
     */
    private int onScript(int onid, int param) {
        byte[] onScript = ctx._3.getScript(onid);
        if (onScript != null) {
            ctx.initOn();
            Script interp = new Script(main, ctx, onScript);
            interp.m_aParam = new ScriptValue[1];
            interp.m_aParam[0] = new ScriptValue(param);
            ScriptValue result = interp.evalScript();
            if (!Script.m_bScriptError) {
                ctx.repaint(this);
                if (result.isEmpty())
                    return -1;
                try {
                    return result.getInt();
                } catch (Exception e) {
                    Script.scriptError("ON-функция должна возвращать целое или пусто", null);
                }
            }
        }

        // прервали
        nextTime = lastTime = startTime = 0;
        main.notifyScriptError();
        repaint();

        return -1;
    }
}
