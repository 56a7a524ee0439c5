/*
 * Defines one command class per whiteboard operation. Each is a thin subclass that passes its
 * client, a message type and the codecs for its fields to a generic command base. The codecs come
 * from the inherited ThinCodecs fields, and their order in each constructor matches the order of
 * the base class's type parameters. Commands with no payload use SimpleCommand, and single-payload
 * ones use ObjectCommand with atomCodec. The drawing commands use IntCommand4, IntCommand6 or
 * ImageCommand.
 */
package com.lantarex.android.message.handler;

import com.lantarex.android.message.ThinClient;
import com.lantarex.android.message.handler.ImageCommand;
import com.lantarex.android.message.handler.IntCommand4;
import com.lantarex.android.message.handler.IntCommand6;
import com.lantarex.android.message.handler.ObjectCommand;
import com.lantarex.android.message.handler.SimpleCommand;
import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.util.ByteArray;

public class Whiteboard extends ThinCodecs {

	/** beginStroke: (thinWhiteboardBeginStroke) */
	public static class BeginStrokeCommand extends ObjectCommand<ByteArray> {
		public BeginStrokeCommand(ThinClient environment) {
			// Begin stroke carries one ByteArray payload encoded with atomCodec, while end stroke
			// below is a SimpleCommand with no payload, so the pair does not take matching
			// arguments.
			super(environment, MessageType.thinWhiteboardBeginStroke, atomCodec);
		}
	}

	/** beginTooling: (thinWhiteboardBeginTooling) */
	public static class BeginToolingCommand extends ObjectCommand<ByteArray> {
		public BeginToolingCommand(ThinClient environment) {
			super(environment, MessageType.thinWhiteboardBeginTooling, atomCodec);
		}
	}

	/** endTooling: (thinWhiteboardEndTooling) */
	public static class EndToolingCommand extends ObjectCommand<ByteArray> {
		public EndToolingCommand(ThinClient environment) {
			super(environment, MessageType.thinWhiteboardEndTooling, atomCodec);
		}
	}

	/** endStroke: (thinWhiteboardEndStroke) */
	public static class EndStrokeCommand extends SimpleCommand {
		public EndStrokeCommand(ThinClient environment) {
			super(environment, MessageType.thinWhiteboardEndStroke);
		}
	}

	/** undo: (thinWhiteboardUndo) */
	public static class UndoCommand extends ObjectCommand<ByteArray> {
		public UndoCommand(ThinClient environment) {
			// Undo takes a ByteArray encoded with atomCodec, like the stroke and tooling commands,
			// whereas clear below takes no payload at all.
			super(environment, MessageType.thinWhiteboardUndo, atomCodec);
		}
	}

	/** clear: (thinWhiteboardClear) */
	public static class ClearCommand extends SimpleCommand {
		public ClearCommand(ThinClient environment) {
			super(environment, MessageType.thinWhiteboardClear);
		}
	}

	/** drawPoint: (thinWhiteboardDrawPoint) */
	public static class DrawPointCommand extends IntCommand4<Integer, Integer, Integer, Integer> {
		public DrawPointCommand(ThinClient environment) {
			// The two leading fields use u32Codec and u8Codec and the remaining two use
			// variableIntCodec; the codec list must keep the same length and order as the four
			// type parameters.
			super(environment, MessageType.thinWhiteboardDrawPoint,
				u32Codec,
				u8Codec,
				variableIntCodec,
				variableIntCodec
			);
		}
	}

	/** drawLine: (thinWhiteboardDrawLine) */
	public static class DrawLineCommand extends IntCommand6<Integer, Integer, Integer, Integer, Integer, Integer> {
		public DrawLineCommand(ThinClient environment) {
			// Same leading u32Codec and u8Codec fields as DrawPointCommand, followed by four
			// variableIntCodec fields; the rectangle and ellipse commands repeat this exact
			// layout.
			super(environment, MessageType.thinWhiteboardDrawLine,
				u32Codec,
				u8Codec,
				variableIntCodec,
				variableIntCodec,
				variableIntCodec,
				variableIntCodec
			);
		}
	}

	/** drawRectangle: (thinWhiteboardDrawRectangle) */
	public static class DrawRectangleCommand extends IntCommand6<Integer, Integer, Integer, Integer, Integer, Integer> {
		public DrawRectangleCommand(ThinClient environment) {
			super(environment, MessageType.thinWhiteboardDrawRectangle,
				u32Codec,
				u8Codec,
				variableIntCodec,
				variableIntCodec,
				variableIntCodec,
				variableIntCodec
			);
		}
	}

	/** drawEllipse: (thinWhiteboardDrawEllipse) */
	public static class DrawEllipseCommand extends IntCommand6<Integer, Integer, Integer, Integer, Integer, Integer> {
		public DrawEllipseCommand(ThinClient environment) {
			super(environment, MessageType.thinWhiteboardDrawEllipse,
				u32Codec,
				u8Codec,
				variableIntCodec,
				variableIntCodec,
				variableIntCodec,
				variableIntCodec
			);
		}
	}

	/** drawImage: (thinWhiteboardDrawImage) */
	public static class DrawImageCommand extends ImageCommand<Integer, Integer, Integer, Integer, ByteArray> {
		public DrawImageCommand(ThinClient environment) {
			// Two leading fixed-width fields and two variableIntCodec fields come first, then a
			// final ByteArray field encoded with dataCodec rather than atomCodec.
			super(environment, MessageType.thinWhiteboardDrawImage,
				u32Codec,
				u8Codec,
				variableIntCodec,
				variableIntCodec,
				dataCodec
			);
		}
	}

	/** drawErase: (thinWhiteboardDrawErase) */
	public static class DrawEraseCommand extends IntCommand4<Integer, Integer, Integer, Integer> {
		public DrawEraseCommand(ThinClient environment) {
			// All four fields use variableIntCodec, so unlike the other draw commands this one has
			// no leading u32Codec and u8Codec fields.
			super(environment, MessageType.thinWhiteboardDrawErase,
				variableIntCodec,
				variableIntCodec,
				variableIntCodec,
				variableIntCodec
			);
		}
	}
}
