/*
 * Applies the representative's whiteboard messages to a stroke store. Eleven Whiteboard handlers
 * are registered on a dispatcher that observes the protocol. Their slots, all connected under one
 * listener, start and end tooling, build strokes from points, lines, shapes and erasures, and undo
 * or clear them. While tooling is on and a screen capture succeeded, the stroke store is the
 * scraper's frame sink. activeSignal reports tooling on or off, and drawingState fires after a
 * stroke ends, an undo, or a clear.
 */
package com.lantarex.android.sccbackend;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.lantarex.android.message.ClientEnvironment;
import com.lantarex.android.message.EnvironmentStore;
import com.lantarex.android.message.FileProtocol.EnvVariable;
import com.lantarex.android.message.MessageDispatcher;
import com.lantarex.android.message.handler.Whiteboard;
import com.lantarex.android.observer.ActionSignal;
import com.lantarex.android.observer.EnvironmentListener;
import com.lantarex.android.observer.QuadSlot;
import com.lantarex.android.observer.SextetSlot;
import com.lantarex.android.observer.SingleSignal;
import com.lantarex.android.observer.SingleSlot;
import com.lantarex.android.observer.VoidSlot;
import com.lantarex.android.sccbackend.screen.capture.ScraperBase;
import com.lantarex.android.util.ByteArray;

/**
 * The representative's whiteboard: the incoming Whiteboard messages drive the stroke store on the
 * main thread. While tooling is on, the shared screen is frozen and sent with the strokes over it
 * (a camera stream freezes its own frame, CameraStreamer).
 */
public class DrawingController {
    /**
     * Emits true when tooling begins and false when it ends.
     */
    public final SingleSignal<Boolean> activeSignal = new SingleSignal<Boolean>();
    /**
     * Fires after endStroke, undo and clear, but not for each drawn point or shape.
     */
    public final ActionSignal drawingState = new ActionSignal();

    /** The session's screen scraper, set by RemoteSession.setScreenScraper. */
    ScraperBase scraper;

    /**
     * Holds the strokes and, while the screen is frozen, the captured bitmap they are drawn over.
     */
    private final AnnotationProvider strokeStore = new AnnotationProvider();
    /**
     * The one scope every slot below is connected under.
     */
    private final EnvironmentListener listener = new EnvironmentListener();
    private final EnvironmentStore eventBus;
    /**
     * Set by beginTooling and cleared by endTooling. It does not depend on whether a capture
     * succeeded.
     */
    private boolean active;
    /**
     * True only while the stroke store is the scraper's frame sink, so endTooling and clear know
     * whether there is a frozen screen to release or refresh.
     */
    private boolean onScreen;

    public DrawingController(ClientEnvironment protocol, EnvironmentStore eventBus) {
        this.eventBus = eventBus;
        // The dispatcher is only referenced by the protocol's observers once it has been added.
        MessageDispatcher dispatcher = new MessageDispatcher();
        protocol.addObserver(dispatcher);

        Whiteboard.BeginToolingCommand beginTooling = new Whiteboard.BeginToolingCommand(protocol);
        Whiteboard.EndToolingCommand endTooling = new Whiteboard.EndToolingCommand(protocol);
        Whiteboard.BeginStrokeCommand beginStroke = new Whiteboard.BeginStrokeCommand(protocol);
        Whiteboard.EndStrokeCommand endStroke = new Whiteboard.EndStrokeCommand(protocol);
        Whiteboard.UndoCommand undo = new Whiteboard.UndoCommand(protocol);
        Whiteboard.ClearCommand clear = new Whiteboard.ClearCommand(protocol);
        Whiteboard.DrawPointCommand drawPoint = new Whiteboard.DrawPointCommand(protocol);
        Whiteboard.DrawLineCommand drawLine = new Whiteboard.DrawLineCommand(protocol);
        Whiteboard.DrawRectangleCommand drawRectangle = new Whiteboard.DrawRectangleCommand(protocol);
        Whiteboard.DrawEllipseCommand drawEllipse = new Whiteboard.DrawEllipseCommand(protocol);
        Whiteboard.DrawEraseCommand drawErase = new Whiteboard.DrawEraseCommand(protocol);

        // Each command is added as a handler so the dispatcher can route its message type to it.
        dispatcher.addHandler(beginTooling);
        dispatcher.addHandler(endTooling);
        dispatcher.addHandler(beginStroke);
        dispatcher.addHandler(endStroke);
        dispatcher.addHandler(undo);
        dispatcher.addHandler(clear);
        dispatcher.addHandler(drawPoint);
        dispatcher.addHandler(drawLine);
        dispatcher.addHandler(drawRectangle);
        dispatcher.addHandler(drawEllipse);
        dispatcher.addHandler(drawErase);

        // Freezing happens before activeSignal fires, so listeners see the frozen frame already in
        // place.
        beginTooling.connect(listener, new SingleSlot<ByteArray>() {
            @Override
            public void handle(ByteArray tooling) {
                active = true;
                freezeScreen();
                activeSignal.emitSingle(true);
            }
        });
        // Unhooks the frame sink only if freezeScreen had set it. activeSignal still fires false
        // either way.
        endTooling.connect(listener, new SingleSlot<ByteArray>() {
            @Override
            public void handle(ByteArray tooling) {
                active = false;
                if (onScreen) {
                    onScreen = false;
                    scraper.setFrameSink(null);
                }
                activeSignal.emitSingle(false);
            }
        });
        // Later draw actions are recorded against the stroke opened here until endStroke.
        beginStroke.connect(listener, new SingleSlot<ByteArray>() {
            @Override
            public void handle(ByteArray stroke) {
                strokeStore.beginStroke(stroke);
            }
        });
        // Closes the open stroke, then tells observers the drawing changed.
        endStroke.connect(listener, new VoidSlot() {
            @Override
            public void perform() {
                strokeStore.endStroke();
                drawingState.fire();
            }
        });
        // drawingState fires whether or not undoStroke reported an empty store.
        undo.connect(listener, new SingleSlot<ByteArray>() {
            @Override
            public void handle(ByteArray stroke) {
                if (strokeStore.undoStroke(stroke)) {
                    // No stroke is left, and undoStroke leaves its layer to be cleared here.
                    strokeStore.redraw(true);
                }
                drawingState.fire();
            }
        });
        // After release, a frozen screen is captured again so strokes restart over the current
        // screen. If the screen was not frozen, nothing is recaptured.
        clear.connect(listener, new VoidSlot() {
            @Override
            public void perform() {
                strokeStore.release();
                if (onScreen) {
                    freezeScreen();
                }
                drawingState.fire();
            }
        });
        // The four boxed values are unboxed into the bundle under the keys the POINT tool reads. A
        // null value would throw when it is unboxed.
        drawPoint.connect(listener, new QuadSlot<Integer, Integer, Integer, Integer>() {
            @Override
            public void handle(Integer color, Integer weight, Integer x, Integer y) {
                Bundle args = new Bundle();
                args.putInt("color", color);
                args.putInt("weight", weight);
                args.putInt("x", x);
                args.putInt("y", y);
                strokeStore.addAction(AnnotationProvider.Tool.POINT, args);
            }
        });
        // Lines, rectangles and ellipses share ShapeSlot, which differs only in the tool it
        // records.
        drawLine.connect(listener, new ShapeSlot(AnnotationProvider.Tool.LINE));
        drawRectangle.connect(listener, new ShapeSlot(AnnotationProvider.Tool.RECTANGLE));
        drawEllipse.connect(listener, new ShapeSlot(AnnotationProvider.Tool.ELLIPSE));
        // Erasing carries only the two corners and no colour or weight.
        drawErase.connect(listener, new QuadSlot<Integer, Integer, Integer, Integer>() {
            @Override
            public void handle(Integer x1, Integer y1, Integer x2, Integer y2) {
                strokeStore.addAction(AnnotationProvider.Tool.ERASE, corners(new Bundle(), x1, y1, x2, y2));
            }
        });
    }

    /** Announces the whiteboard to the peer; a streaming camera sets "2" instead. */
    public void start() {
        // Sets the whiteboard capability variable to "1".
        eventBus.setVariable(EnvVariable.ENV_CAP_WHITEBOARD, "1", true);
    }

    /** True while the representative's tooling is on. */
    public boolean isActive() {
        return active;
    }

    public AnnotationProvider getStrokeStore() {
        return strokeStore;
    }

    /** Seeds the stroke store with the screen as it is now and sends it instead of the live screen. */
    private void freezeScreen() {
        // With no scraper, or a capture that returns null, nothing changes and onScreen stays
        // false.
        Bitmap screen = scraper == null ? null : scraper.captureBitmap();
        if (screen != null) {
            strokeStore.initialize(screen);
            strokeStore.redraw(true);
            // From here on the scraper sends the stroke store's frame instead of the live screen.
            scraper.setFrameSink(strokeStore);
            onScreen = true;
        }
    }

    /**
     * Puts the two corners under x1, y1, x2, y2 and returns the same bundle, so a caller can add
     * colour and weight first.
     */
    private static Bundle corners(Bundle args, int x1, int y1, int x2, int y2) {
        args.putInt("x1", x1);
        args.putInt("y1", y1);
        args.putInt("x2", x2);
        args.putInt("y2", y2);
        return args;
    }

    /**
     * Six-value slot for box-shaped tools: colour, weight and two corners, recorded under the tool
     * given at construction.
     */
    private class ShapeSlot extends SextetSlot<Integer, Integer, Integer, Integer, Integer, Integer> {
        private final AnnotationProvider.Tool tool;

        ShapeSlot(AnnotationProvider.Tool tool) {
            this.tool = tool;
        }

        @Override
        public void handle(Integer color, Integer weight, Integer x1, Integer y1, Integer x2, Integer y2) {
            Bundle args = new Bundle();
            args.putInt("color", color);
            args.putInt("weight", weight);
            // The corners are added to the same bundle after colour and weight, then recorded as
            // one action.
            strokeStore.addAction(tool, corners(args, x1, y1, x2, y2));
        }
    }
}
