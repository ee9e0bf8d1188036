package card.views;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

import sim.access.SIMSystem;
import sim.access.SIMView;
import sim.access.SIMViewException;

import uicc.access.FileView;
import uicc.access.UICCException;
import uicc.access.UICCSystem;
import uicc.access.fileadministration.AdminException;
import uicc.access.fileadministration.AdminFileView;
import uicc.access.fileadministration.AdminFileViewBuilder;
import uicc.system.HandlerBuilder;
import uicc.toolkit.EditHandler;

/**
 * A test applet that drives the file views. Installed with SIM toolkit parameters (C9 first byte
 * 01) it takes the SIMView; with UICC parameters (02) the UICC view, the USIM ADF view and the
 * UICC admin view. P1 picks the view (0 SIM, 1 UICC, 2 ADF, 3 admin), the data carries the
 * arguments, P2 the length of a response. A view exception comes back as SW 64xx (SIMView),
 * 65xx (UICC) or 66xx (admin), xx the low byte of the reason. The INS codes are those of the
 * commands, but D0 (update binary), DE (update record), 30 (increase) and F0 (status), so that the
 * runtime's follow-up of a file command after process does not apply.
 */
public class ViewApplet extends Applet {
	private static final byte[] USIM = { (byte) 0xA0, 0, 0, 0, (byte) 0x87, 0x10, 0x02, (byte) 0xFF, 0x49,
			(byte) 0xFF, 0x05, (byte) 0x89 };

	private SIMView sim;
	private final FileView[] views = new FileView[4];
	private EditHandler fcp;
	private final byte[] buf = new byte[255];
	private final short[] recs = new short[8];

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		short off = (short) (bOffset + 1 + bArray[bOffset]);
		off += (short) (1 + bArray[off]);
		ViewApplet applet = new ViewApplet();
		applet.register(bArray, (short) (bOffset + 1), bArray[bOffset]);
		if (bArray[(short) (off + 1)] == 1) {
			applet.sim = SIMSystem.getTheSIMView();
		} else {
			applet.views[1] = UICCSystem.getTheUICCView(JCSystem.NOT_A_TRANSIENT_OBJECT);
			applet.views[2] = UICCSystem.getTheFileView(new AID(USIM, (short) 0, (byte) USIM.length),
					JCSystem.CLEAR_ON_RESET);
			applet.views[3] = AdminFileViewBuilder.getTheUICCAdminFileView(JCSystem.NOT_A_TRANSIENT_OBJECT);
			applet.fcp = (EditHandler) HandlerBuilder.buildTLVHandler(HandlerBuilder.EDIT_HANDLER, (short) 64);
		}
	}

	public void process(APDU apdu) {
		if (selectingApplet()) {
			return;
		}
		byte[] a = apdu.getBuffer();
		short lc = apdu.setIncomingAndReceive();
		short d = ISO7816.OFFSET_CDATA;
		byte p1 = a[ISO7816.OFFSET_P1];
		short p2 = (short) (a[ISO7816.OFFSET_P2] & 0xFF);
		FileView v = views[p1];
		short len = 0;
		try {
			switch (a[ISO7816.OFFSET_INS]) {
			case (byte) 0xA4: // each FID of the data in turn (one byte: an SFI); P2: FCI/FCP of the last
				for (; lc > 0; lc -= 2, d += 2) {
					short fid = Util.getShort(a, d);
					if (lc == 1) {
						v.select(a[d]);
					} else if (lc > 2 || p2 == 0) {
						if (p1 == 0) {
							sim.select(fid);
						} else {
							v.select(fid);
						}
					} else {
						len = p1 == 0 ? sim.select(fid, buf, (short) 0, p2) : v.select(fid, buf, (short) 0, p2);
					}
				}
				break;
			case (byte) 0xF0: // status
				len = p1 == 0 ? sim.status(buf, (short) 0, p2) : v.status(buf, (short) 0, p2);
				break;
			case (byte) 0xB0: // file offset
				len = p1 == 0 ? sim.readBinary(a[d], buf, (short) 0, p2) : v.readBinary(a[d], buf, (short) 0, p2);
				break;
			case (byte) 0xD0: // file offset, data
				if (p1 == 0) {
					sim.updateBinary(a[d], a, (short) (d + 1), (short) (lc - 1));
				} else {
					v.updateBinary(a[d], a, (short) (d + 1), (short) (lc - 1));
				}
				break;
			case (byte) 0xB2: // record, mode, record offset
				len = p1 == 0 ? sim.readRecord(a[d], a[(short) (d + 1)], a[(short) (d + 2)], buf, (short) 0, p2)
						: v.readRecord(a[d], a[(short) (d + 1)], a[(short) (d + 2)], buf, (short) 0, p2);
				break;
			case (byte) 0xDE: // record, mode, record offset, data
				if (p1 == 0) {
					sim.updateRecord(a[d], a[(short) (d + 1)], a[(short) (d + 2)], a, (short) (d + 3), (short) (lc - 3));
				} else {
					v.updateRecord(a[d], a[(short) (d + 1)], a[(short) (d + 2)], a, (short) (d + 3), (short) (lc - 3));
				}
				break;
			case (byte) 0xA2: // SIM: mode, pattern; UICC: mode, record, pattern; the records found
				if (p1 == 0) {
					buf[0] = (byte) sim.seek(a[d], a, (short) (d + 1), (short) (lc - 1));
					len = 1;
				} else {
					short n = v.searchRecord(a[d], a[(short) (d + 1)], (short) 0, a, (short) (d + 2), (short) (lc - 2),
							recs, (short) 0, p2);
					for (; len < n; len++) {
						buf[len] = (byte) recs[len];
					}
				}
				break;
			case (byte) 0x30: // the value to add
				len = p1 == 0 ? sim.increase(a, d, buf, (short) 0) : v.increase(a, d, lc, buf, (short) 0);
				break;
			case (byte) 0x04:
				if (p1 == 0) {
					sim.invalidate();
				} else {
					v.deactivateFile();
				}
				break;
			case (byte) 0x44:
				if (p1 == 0) {
					sim.rehabilitate();
				} else {
					v.activateFile();
				}
				break;
			case (byte) 0xE0: // the FCP TLVs
			case (byte) 0xD4:
				fcp.clear();
				fcp.appendArray(a, d, lc);
				if (a[ISO7816.OFFSET_INS] == (byte) 0xE0) {
					((AdminFileView) v).createFile(fcp);
				} else {
					((AdminFileView) v).resizeFile(fcp);
				}
				break;
			case (byte) 0xE4: // FID
				((AdminFileView) v).deleteFile(Util.getShort(a, d));
				break;
			default:
				ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
			}
		} catch (SIMViewException e) {
			ISOException.throwIt((short) (0x6400 | (e.getReason() & 0xFF)));
		} catch (UICCException e) {
			ISOException.throwIt((short) (0x6500 | (e.getReason() & 0xFF)));
		} catch (AdminException e) {
			ISOException.throwIt((short) (0x6600 | (e.getReason() & 0xFF)));
		}
		Util.arrayCopyNonAtomic(buf, (short) 0, a, (short) 0, len);
		apdu.setOutgoingAndSend((short) 0, len);
	}
}
