/*
 * Frames one protocol message. encode writes a one-octet header length, a varint header and the
 * payload. readFrom parses incoming bytes over several calls through a small state machine: first
 * nothing, then the header-size byte, then the header, then the payload. Each call's return value
 * tells the caller how many bytes to pass next. A request id turns an ordinary type into a
 * thinResponseRequested wrapper on the wire, and readFrom unwraps it again into requestId and the
 * inner type.
 */
package com.lantarex.android.message;

import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.serial.VarIntInputStream;
import com.lantarex.android.serial.VarIntOutputStream;
import com.lantarex.android.util.ArrayUtils;

import java.io.IOException;

public class Message {
	private enum ReadState {
		STATE_UNINITIALIZED, STATE_READ_HEADER_SIZE, STATE_READ_HEADER, STATE_READ_PAYLOAD, STATE_COMPLETE
	};

	/**
	 * Defaults to thinReserved; unknown type ids read from the wire also fall back to it.
	 */
	private MessageType type = MessageType.thinReserved;
	private int requestId;
	private byte[] payload = ArrayUtils.EMPTY_BYTES;
	/**
	 * Handlers such as SystemInfoHandler set this when they take the message.
	 */
	private boolean processed = false;
	private FileProtocol.ResponseCode responseStatus;
	private ReadState readState = ReadState.STATE_UNINITIALIZED;

	public Message() {

	}

	public Message(MessageType type, int requestId, byte[] payload, FileProtocol.ResponseCode responseStatus) {
		this.type = type;
		this.requestId = requestId;
		this.payload = payload;
		this.responseStatus = responseStatus;
	}

	public Message(MessageType type, byte[] payload) {
		this.type = type;
		this.payload = payload;
	}

	public MessageType getType() {
		return type;
	}

	public int getRequestId() {
		return requestId;
	}

	public byte[] getPayload() {
		return payload;
	}

	public int read(byte[] bytes) throws IOException {
		return readFrom(bytes, 0, bytes.length);
	}

	/**
	 * Returns the byte count the next call needs: 1 after a reset, the header size after the size
	 * byte, the payload length after the header, 0 once complete, and -1 when input is rejected or
	 * a finished message is read again.
	 */
	public int readFrom(byte[] bytes, int offset, int end) throws IOException {
		try {
			final VarIntInputStream input;
			// A whole array is read in place; a slice is copied first, and an empty range returns
			// -1 without changing the state.
			if (offset == 0 && end == bytes.length) {
				input = new VarIntInputStream(bytes);
			} else {
				int messageLength = end - offset;
				if (messageLength <= 0) {
					return -1;
				}
				byte[] copy = new byte[messageLength];
				System.arraycopy(bytes, offset, copy, 0, copy.length);
				input = new VarIntInputStream(copy);
			}

			// This starts at 1 so that the first call, which consumes nothing, asks for the single
			// header-size byte.
			int payloadSize = 1;
			switch (readState) {
				case STATE_UNINITIALIZED: {
					readState = ReadState.STATE_READ_HEADER_SIZE;
				}
				break;
				case STATE_READ_HEADER_SIZE: {
					if (bytes.length < 1) {
						readState = ReadState.STATE_UNINITIALIZED;
						payloadSize = -1;
						break;
					}
					payloadSize = input.readUnsignedByte();
					// A header needs at least the type and the payload length, so a size below 2
					// resets the reader.
					if (payloadSize < 2) {
						readState = ReadState.STATE_UNINITIALIZED;
						payloadSize = -1;
						break;
					}
					readState = ReadState.STATE_READ_HEADER;
				}
				break;
				case STATE_READ_HEADER: {
					if (bytes.length < 1) {
						readState = ReadState.STATE_UNINITIALIZED;
						payloadSize = -1;
						break;
					}
					type = MessageType.fromId(input.readVarInt());
					if (type == null) {
						type = MessageType.thinReserved;
					}
					payloadSize = input.readVarInt();
					switch (type) {
						// The real type follows the request id; for example, header 2, length, 5,
						// 100 yields type thinSysInfoGetListing with requestId 5.
						case thinResponseRequested: {
							requestId = input.readVarInt();
							type = MessageType.fromId(input.readVarInt());
							if (type == null) {
								type = MessageType.thinReserved;
							}
						}
						break;
						case thinResponse: {
							throw new IOException("thinResponse not handled in client");
						}
						default: {
							// nothing to do
						}
						break;
					}

					// An empty payload completes the message here, so no payload call follows.
					if (payloadSize == 0) {
						readState = ReadState.STATE_COMPLETE;
						payloadSize = 0;
						break;
					}

					readState = ReadState.STATE_READ_PAYLOAD;
				}
				break;
				case STATE_READ_PAYLOAD: {
					payload = bytes;
					readState = ReadState.STATE_COMPLETE;
					payloadSize = 0;
				}
				break;
				case STATE_COMPLETE: {
					// A further call after completion returns -1 and resets, ready for the next
					// message's size byte.
					readState = ReadState.STATE_UNINITIALIZED;
					payloadSize = -1;
				}
				break;
				default:
					payloadSize = -1;
			}
			return payloadSize;
		} catch (IOException e) {
			// Any decode failure, including a thinResponse header, resets the reader so the next
			// call starts a fresh message.
			readState = ReadState.STATE_UNINITIALIZED;
			throw e;
		}

	}

	public byte[] encode() throws IOException {
		VarIntOutputStream header = new VarIntOutputStream();
		// A positive request id on any type but thinResponse wraps the message as
		// thinResponseRequested; an id of 0 sends it bare.
		boolean includeResponseId = type != MessageType.thinResponse && requestId > 0;
		header.writeVarInt(includeResponseId ? MessageType.thinResponseRequested.getId() : type.getId());
		header.writeVarInt(payload.length);
		if (includeResponseId) {
			header.writeVarInt(requestId);
			header.writeVarInt(type.getId());
		} else if (type == MessageType.thinResponse) {
			header.writeVarInt(requestId);
			header.writeVarInt(responseStatus.getId());
		}

		int len = header.getByteCount() + 1 + payload.length;
		VarIntOutputStream output = new VarIntOutputStream(len);
		// The leading octet is the header length kept to 7 bits; readFrom's size state reads it
		// back.
		output.writeOctet(header.size() & 0x7F);
		output.write(header.toByteArray());
		if (payload.length > 0) {
			output.write(payload);
		}

		return output.toByteArray();
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public boolean isProcessed() {
		return processed;
	}

}
