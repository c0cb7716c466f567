/*
 * Runs a console menu for building a license policy file: the user opens or starts a file, fills
 * in a COMMON entry and per-product entries, previews them and writes the result out. Every menu
 * and prompt registers this panel as its listener, so onAction dispatches on the event source. The
 * products list of LicenseEntry objects is the shared state: loading replaces it, the add, delete
 * and edit actions change it, and the editing itself is handed to ProductEditPanel, which gets the
 * entry and a copy of it. Creating a file first renders everything into memory through
 * writeLicense and LicenseWriter, then runs LicenseChecker checks, then asks where to save.
 */
package com.lordara.license.policy;

import com.lordara.license.KSDateFormat;
import com.lordara.license.LicenseException;
import com.lordara.license.LicenseFileLoader;
import com.lordara.license.cons.ActionEvent;
import com.lordara.license.cons.Combo;
import com.lordara.license.cons.Menu;
import com.lordara.license.crypto.CryptoException;
import com.lordara.license.crypto.CryptoService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LicenseFilePanel extends BasePanel {

	public Menu commonMenu, addMenu, deleteMenu, editMenu, createMenu;
	/**
	 * Working list of LicenseEntry objects; an entry named COMMON holds the shared section. It is
	 * replaced wholesale by a load, cleared by New file, and reordered and date-stamped by
	 * writeLicense.
	 */
	public ArrayList products = new ArrayList();
	/**
	 * Product catalog shared by every instance and loaded on first use of the add menu; while
	 * loadProducts returns null the field stays null and loading is tried again on the next add.
	 */
	public static ArrayList productInfos = null;

	public SelectionPrompt fileList, previewList;

	public LicenseFilePanel() {
		super("라이센스 파일 관리");

		fileList = new SelectionPrompt("라이센스 파일");
		fileList.addList("새 파일");
		fileList.addPromptItem("파일 열기",
		                       "!.파일 이름 입력(입력이 없을 경우 \"lordara.lic\"로 지정됨)");
		fileList.setSelectLoop(false);

		commonMenu = new Menu("공통부 입력");
		addMenu = new Menu("제품 라이센스 정보 추가");
		deleteMenu = new Menu("제품 라이센스 정보 삭제");
		editMenu = new Menu("제품 라이센스 정보 편집");

		previewList = new SelectionPrompt("미리 보기");
		previewList.addList("실제처리정책");
		previewList.addList("저장될원문");
		previewList.setValuePrint(false);

		createMenu = new Menu("라이센스 파일 생성");

		// Components are added in the same order that the help text numbers them, (1) through (7).
		addComponent(fileList);
		addComponent(commonMenu);
		addComponent(addMenu);
		addComponent(deleteMenu);
		addComponent(editMenu);
		addComponent(previewList);
		addComponent(createMenu);

		// Every component reports to this panel, and onAction tells them apart by comparing the
		// event source.
		fileList.addActionListener(this);
		commonMenu.addActionListener(this);
		addMenu.addActionListener(this);
		deleteMenu.addActionListener(this);
		editMenu.addActionListener(this);
		previewList.addActionListener(this);
		createMenu.addActionListener(this);
	}

	@Override
	public final void onAction(ActionEvent event) {
		Object src = event.getSource();

		if (src.equals(fileList)) {
			// Selected indexes count from 1 in the order the items were added: 1 is New file and 2
			// is Open file.
			if (fileList.getSelectedIndex() == 1) {
				// Clears the list in place, so the COMMON entry has to be entered again
				// afterwards.
				products.clear();
			} else if (fileList.getSelectedIndex() == 2) {
				String name = event.getInput();

				// A blank name falls back to lordara.lic, resolved against the working directory.
				if (name.trim().equals("")) {
					name = "lordara.lic";
				}
				File f = new File(name);

				if (!f.isFile()) {
					// A path that is not an existing regular file clears the selection and returns
					// with products untouched.
					fileList.setSelected(-1);
					ConsoleUtil.showMessage(f.getAbsolutePath()
					                        + " 는 존재하지 않습니다. Enter키를 입력하십시오.");
					return;
				}

				String line = "불러올 파일 : " + f.getAbsolutePath();

				// Each console print in this class is wrapped the same way: a failure prints its
				// trace and is rethrown as a RuntimeException carrying the exception's toString
				// text.
				try {
					ConsoleUtil.out.println(line);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e.toString());
				}

				// Declining keeps the current products and clears the selection. Accepting records
				// the absolute path under the selected item's label, and the read below looks that
				// path up again.
				boolean cr = ConsoleUtil.confirm("이전에 작업한 정보는 모두 취소됩니다. 계속하여 파일을 읽습니까?");

				if (cr) {
					String selected = fileList.getSelected();

					if (selected != null) {
						fileList.inputValues.put(selected, f.getAbsolutePath());
					}
				} else {
					fileList.setSelected(-1);
					return;
				}

				FileInputStream is = null;

				try {
					if (fileList == null) {
						throw new LicenseException(LicenseException.INVALID_PRODUCT);
					}
					// The path comes back out of inputValues, so a null selection or a missing
					// value leaves the stream null, and the read ends in INVALID_LICENSEFILE.
					String sel = fileList.getSelected();
					String filePath = null;

					if (sel != null) {
						filePath = (String)
						           fileList.inputValues.get(sel);
					}

					if (filePath != null) {
						is = new FileInputStream(filePath);
					}

					if (is != null) {
						LicenseFileLoader loader = new LicenseFileLoader();

						// A load error does not stop reading on its own. An INVALID_SIGN error and
						// any other LicenseException each ask whether to continue; a refusal
						// returns with products unchanged, and finally still closes the stream.
						try {
							loader.load(is);
						} catch (LicenseException le) {
							le.printStackTrace();

							if ((le.getErrorCode()) == LicenseException.INVALID_SIGN) {
								if (!ConsoleUtil.confirm("전자서명이 올바르지 않습니다. 계속 읽으시겠습니까?")) {
									return;
								}
							} else {
								le.printStackTrace();

								boolean con = ConsoleUtil.confirm("라이센스 검증 오류가 발생하였습니다. 계속 읽으시겠습니까?");

								if (!con) {
									return;
								}
							}
						}

						// Whatever content the loader holds is parsed into a fresh list, which
						// replaces products.
						products = new ConsoleUtil().parseEntries(loader.getContent().toString());
						try {
							ConsoleUtil.out.println("정상적으로 정보를 읽어들였습니다");
						} catch (Exception e) {
							e.printStackTrace();
							throw new RuntimeException(e.toString());
						}

						ConsoleUtil.showMessage(null);
					} else {
						throw new LicenseException(LicenseException.INVALID_LICENSEFILE);
					}
				} catch (Exception e) {
					e.printStackTrace();

					if (fileList != null) {
						fileList.setSelected(-1);
					}
					products = new ArrayList();
					return;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {}
					}
				}
			}
		} else if (src.equals(commonMenu)) {
			LicenseEntry common = null;

			// The loop has no break, so if several entries are named COMMON the last one is
			// edited; if there is none, a new one is created and appended.
			for (int i = 0; i < products.size(); i++) {
				LicenseEntry e = (LicenseEntry) products.get(i);

				if (e.getProductName().equals("COMMON")) {
					common = e;
				}
			}

			if (common == null) {
				common = new LicenseEntry("COMMON");
				products.add(common);
			}

			// If no ProductEditPanel is found, the new COMMON entry stays in the list but no
			// editor opens.
			ProductEditPanel edit = (ProductEditPanel) BasePanel.findPanel(ProductEditPanel.class);

			if (edit != null) {
				edit.entry = common;
				edit.backup = common.copy();
				edit.refresh();
				event.getSystem().setPanel(edit);
			}
			return;
		} else if (src.equals(addMenu)) {
			// The catalog is loaded only while the field is still null; a null result shows a
			// message and aborts this add.
			if ((productInfos == null)
			    && ((productInfos = LicenseChecker.loadProducts())
			        == null)) {
				ConsoleUtil.showMessage("표현할 제품정보가 없습니다");
				return;
			}

			// One extra slot holds the option to type a name. For example, with three catalog
			// products, index 3 means typing a name.
			String[] names = new String[productInfos.size() + 1];

			for (int i = 0; i < productInfos.size(); i++) {
				names[i] = ((LicenseEntry) productInfos.get(i)).getProductName();
			}

			names[names.length - 1] = "(제품명 직접입력)";
			int idx = -1;

			try {
				ConsoleUtil.out.println("추가할 제품을 선택하십시오");
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
			idx = ConsoleUtil.selectIndex(names);

			if (idx == -1) {
				return;
			} else {
				LicenseEntry selectedLE = null;

				// A null or blank typed name aborts without adding anything.
				if (idx >= names.length - 1) {
					String in = ConsoleUtil.readInput("제품명 입력 : ");
					boolean can = (in == null) || in.trim().equals("");

					if (can) {
						return;
					}
					selectedLE = new LicenseEntry(in);
				} else {
					// The list receives the result of copy() rather than the catalog entry, so
					// edits go to that copy.
					selectedLE = ((LicenseEntry) productInfos.get(idx)).copy();
				}
				// The entry is added before the editor opens, so it stays in the list even when no
				// editor panel is found.
				products.add(selectedLE);

				ProductEditPanel edit = (ProductEditPanel) BasePanel.findPanel(ProductEditPanel.class);

				if (edit != null) {
					edit.entry = selectedLE;
					edit.backup = selectedLE.copy();
					edit.refresh();
					event.getSystem().setPanel(edit);
				}
				return;
			}
		} else if (src.equals(deleteMenu)) {
			// The returned index is used directly with products.get, so it counts from 0; -1 means
			// nothing was chosen or the list is empty.
			int idx = selectProductIndex();

			if (idx != -1) {
				LicenseEntry le = (LicenseEntry) products.get(idx);

				// COMMON cannot be deleted here, which keeps the entry that preview and the save
				// checks look for.
				if (le.getProductName().equals("COMMON")) {
					try {
						ConsoleUtil.out.println("공통부는 삭제할 수 없습니다");
					} catch (Exception e) {
						e.printStackTrace();
						throw new RuntimeException(e.toString());
					}
					ConsoleUtil.showMessage(null);
					return;
				}
				String str = le.getProductName()
				             + (le.getDetail() != null ? " : "
				                + le.getDetail() : "");

				String line = le.toString();

				try {
					ConsoleUtil.out.println(line);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e.toString());
				}

				// The whole entry is printed first, and it is removed by index only after the user
				// confirms its name and detail.
				if (ConsoleUtil.confirm("위 의 제품정보" + "(" + str
				                        + ")를 삭제합니까")) {
					products.remove(idx);
				}
			}
			return;
		} else if (src.equals(editMenu)) {
			int idx = selectProductIndex();

			if (idx != -1) {
				LicenseEntry le = (LicenseEntry) products.get(idx);

				// COMMON is edited only through the common menu, which also creates it when it is
				// absent.
				if (le.getProductName().equals("COMMON")) {
					try {
						ConsoleUtil.out.println("\"메뉴의 \"공통부 입력\"을 선택하십시오.");
					} catch (Exception e) {
						e.printStackTrace();
						throw new RuntimeException(e.toString());
					}
					ConsoleUtil.showMessage(null);
					return;
				}

				ProductEditPanel edit = (ProductEditPanel) BasePanel.findPanel(ProductEditPanel.class);

				if (edit != null) {
					edit.entry = le;
					edit.backup = le.copy();
					edit.refresh();
					event.getSystem().setPanel(edit);
				}
			}
			return;
		} else if (src.equals(previewList)) {
			// Both previews need at least one entry; index 1 shows the policy with inherited
			// values applied, and index 2 shows the stored text.
			if (!hasProducts()) {
				return;
			}

			int idx = previewList.getSelectedIndex();

			if (idx == -1) {
				return;
			}

			StringBuffer buf = new StringBuffer();

			if (idx == 1) {
				// The domain is read from whichever entry is first in the list, and that entry
				// need not be COMMON if entries were added in another order.
				buf.append("\n * 도메인 : " +
				           ((LicenseEntry) products.get(0)).getDomain());
				buf.append("\n * 라이센스 제품 목록 : ");

				// Entries are copied so that inheritFrom below changes the copies and not the
				// working list.
				ArrayList rawproducts = new ArrayList();

				for (int i = 0; i < products.size(); i++) {
					LicenseEntry e = (LicenseEntry) products.get(i);

					rawproducts.add(e.copy());
				}

				LicenseEntry common = null;

				// The first COMMON entry found is the one inherited from; without one the preview
				// stops with a message.
				for (int i = 0; i < rawproducts.size(); i++) {
					LicenseEntry e = (LicenseEntry) rawproducts.get(i);

					if (e.getProductName().equals("COMMON")) {
						common = e;

						break;
					}
				}

				if (common == null) {
					ConsoleUtil.showMessage("공통부를 입력하여 주시기 바랍니다");
					return;
				}

				// every product picks up what the common section defines
				for (int i = 0; i < rawproducts.size(); i++) {
					LicenseEntry e = (LicenseEntry) rawproducts.get(i);

					if (!e.getProductName().equals("COMMON")) {
						e.inheritFrom(common);
					}
				}

				// COMMON itself is dropped from the listing after the other entries have inherited
				// from it.
				rawproducts.remove(common);

				for (int i = 0; i < rawproducts.size(); i++) {
					LicenseEntry le = (LicenseEntry) rawproducts.get(i);

					buf.append("\n\t-" + le.getProductName() + " : "
					           + le.getDetail());

					ArrayList iplst = le.getAllowedIps();

					// A level line appears only when the IP list exists and the level is nonzero:
					// 1 prints the warning level, 2 the blocking level, and any other nonzero
					// value prints no level line. For example, level 0 with two IPs prints "not
					// checked" followed by both IPs.
					if ((iplst != null)
					    && (le.getIpCheckLevel() != 0)) {
						if (le.getIpCheckLevel() == 1) {
							buf.append("\n\t\t-IP 검증 수준 : 경고출력");
						} else if (le.getIpCheckLevel() == 2) {
							buf.append("\n\t\t-IP 검증 수준 : 차단");
						}
					} else {
						buf.append("\n\t\t-IP 검증 수준 : 검증안함");
					}

					if (iplst != null) {
						for (int j = 0; j < iplst.size(); j++) {
							buf.append("\n\t\t\t-허용호스트IP : "
							           + iplst.get(j));
						}
					}

					ArrayList apis = le.getAllowedApis();

					// The API checks use > 0 rather than != 0, so a negative API level prints "not
					// checked", while a negative IP level prints no level line at all.
					if ((apis != null)
					    && (le.getAllowedApiLevel() > 0)) {
						if (le.getAllowedApiLevel() == 1) {
							buf.append("\n\t\t-API 허용 수준 : 경고출력");
						} else if (le.getAllowedApiLevel() == 2) {
							buf.append("\n\t\t-API 허용 수준 : 차단");
						}
					} else {
						buf.append("\n\t\t-API 허용 수준 : 검증안함");
					}

					if (apis != null) {
						for (int j = 0; j < apis.size(); j++) {
							buf.append("\n\t\t\t-허용 API : "
							           + apis.get(j));
						}
					}

					ArrayList iapis = le.getDeniedApis();

					if ((iapis != null)
					    && (le.getDeniedApiLevel() > 0)) {
						if (le.getDeniedApiLevel() == 1) {
							buf.append("\n\t\t-API 차단 수준 : 경고출력");
						} else if (le.getDeniedApiLevel() == 2) {
							buf.append("\n\t\t-API 차단 수준 : 차단");
						}
					} else {
						buf.append("\n\t\t-API 차단 수준 : 검증안함");
					}

					if (iapis != null) {
						for (int j = 0; j < iapis.size(); j++) {
							buf.append("\n\t\t\t-차단 API : "
							           + iapis.get(j));
						}
					}

					// The period level needs both dates set; with only one date the level reads
					// "not checked" and no dates are printed.
					if ((le.getStartDate() != null)
					    && (le.getEndDate() != null)
					    && (le.getPeriodCheckLevel() != 0)) {
						if (le.getPeriodCheckLevel() == 1) {
							buf.append("\n\t\t-유효기간 검증 수준 : 경고출력");
						} else if (le.getPeriodCheckLevel() == 2) {
							buf.append("\n\t\t-유효기간 검증 수준 : 차단");
						}
					} else {
						buf.append("\n\t\t-유효기간 검증 수준 : 검증안함");
					}

					if ((le.getStartDate() != null)
					    && (le.getEndDate() != null)) {
						SimpleDateFormat dmt = new KSDateFormat("yyyy.MM.dd");

						buf.append("\n\t\t\t-유효기간 시작일 : "
						           + dmt.format(le.getStartDate()));
						buf.append("\n\t\t\t-유효기간 만료일 : "
						           + dmt.format(le.getEndDate()));
					}
				}
			} else if (idx == 2) {
				// The raw preview joins each entry's toString with no separator, whereas
				// writeLicense appends !\n after each entry.
				for (int i = 0; i < products.size(); i++) {
					buf.append(products.get(i).toString());
				}
			}

			String line = buf.toString();

			try {
				ConsoleUtil.out.println(line);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
			ConsoleUtil.showMessage(null);
		} else if (src.equals(createMenu)) {
			if (!hasProducts()) {
				return;
			}

			// The challenge is printed for the user, and the code read back is trimmed and passed
			// with it to writeLicense.
			long challenge = CryptoService.generateChall();

			String line = "Challenge : " + challenge;

			try {
				ConsoleUtil.out.println(line);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}

			String code = ConsoleUtil.readInput("H.SECRET");

			code = code.trim();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			try {
				// The license is rendered into memory before any validation. Any exception from
				// this call, not only a bad code, is reported as an invalid code and nothing is
				// saved. writeLicense also reorders products and stamps the COMMON dates, even if
				// a later step stops.
				writeLicense(challenge, code, bos);
			} catch (Exception e) {
				try {
					ConsoleUtil.out.println("Invalid code");
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new RuntimeException(ex.toString());
				}

				ConsoleUtil.showMessage(null);

				return;
			}

			LicenseChecker checker = new LicenseChecker(products, event.getSystem().getOutputHandle());

			// A missing COMMON entry or conflicting entries stop the save outright, while
			// validateAll failures can be overridden by the user.
			if (!checker.checkCommonPresent()) {
				ConsoleUtil.showMessage(null);
				return;
			}

			if (!checker.checkConflicts()) {
				ConsoleUtil.showMessage(null);
				return;
			}

			if (!checker.validateAll()) {
				boolean con = ConsoleUtil.confirm("입력 오류를 무시하고 계속하시겠습니까?");

				if (!con) {
					return;
				}
			}

			String fileName = ConsoleUtil.readInput("저장할 파일 경로 및 이름");

			// A blank name falls back to lordara.lic, the same default used when opening.
			if (fileName.trim().equals("")) {
				fileName = "lordara.lic";
			}

			File out = new File(fileName);
			boolean save = ConsoleUtil.confirm(out.getAbsolutePath() + " 으로 저장합니다. 계속하시겠습니까?");

			// The bytes written are those rendered before the checks and prompts, so later answers
			// do not change the file's content.
			if (save) {
				FileOutputStream fos = null;

				try {
					fos = new FileOutputStream(out);
					fos.write(bos.toByteArray());
					fos.flush();

					try {
						ConsoleUtil.out.println("정상 처리 되었습니다.");
					} catch (Exception e) {
						e.printStackTrace();
						throw new RuntimeException(e.toString());
					}
					ConsoleUtil.showMessage(null);
				} catch (Exception e) {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e1) {}
					}
					e.printStackTrace();
					ConsoleUtil.showMessage(null);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e) {}
					}
				}
			}
		}
	}

	@Override
	public final void printHelp() {
		StringBuffer buf = new StringBuffer();
		buf.append("\n\n\n");
		buf.append("\t(!) 데이터 입력 방법\n");
		buf.append("\t\t- .\n");
		buf.append("\t(1) 라이센스 파일\n");
		buf.append("\t\t- '새 파일', '파일 열기' 을 선택합니다.\n");
		buf.append("\t\t- 특정 위치에 존재하는 라이센스파일을 생성(편집)합니다.\n");
		buf.append("\t(2) 공통부 입력\n");
		buf.append("\t\t- 라이센스 정책 파일의 공통부를 편집합니다.\n");
		buf.append("\t\t- 대상이 되는 업체 또는 기관의 도메인명과 서비스명을 입력합니다.\n");
		buf.append("\t\t- 또한 공통부의 모든 정보는 각 제품의 라이센스 정보에 래핑됩니다.\n");
		buf.append("\t\t예를 들면 A제품의 정보에 확인주기(check.period)정보가 없을 경우\n");
		buf.append("\t\t라이센스 검증 모듈은 공통부의 확인주기 정보를 A제품의 정보로 인식합니다.\n");

		buf.append("\t(3) 제품 라이센스 정보 추가\n");
		buf.append("\t\t- 허가된 제품에 대한 라이센스 정보를 추가합니다.\n");
		buf.append("\t(4) 제품 라이센스 정보 삭제\n");
		buf.append("\t\t- 선택된 라이센스 제품 정보를 삭제합니다.\n");
		buf.append("\t(5) 제품 라이센스 정보 편집\n");
		buf.append("\t\t- 선택된 라이센스 제품 정보를 편집합니다.\n");
		buf.append("\t(6) 미리 보기\n");
		buf.append("\t\t- 입력된 정보를 라이센스 정책 파일로 만들기 위해 미리보기를 실행합니다.\n");
		buf.append("\t(7) 라이센스 파일 생성\n");
		buf.append("\t\t- 라이센스 파일을 생성합니다.\n");

		String line = buf.toString();

		try {
			ConsoleUtil.out.println(line);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}
		ConsoleUtil.showMessage(null);
	}

	/**
	 * Guard used by preview, create and selectProductIndex: on an empty list it prints a notice
	 * and returns false.
	 */
	public final boolean hasProducts() {
		if (products.size() == 0) {
			try {
				ConsoleUtil.out.println("맵핑되어 있는 정보가 없습니다.");
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
			ConsoleUtil.showMessage(null);
			return false;
		}
		return true;
	}

	/**
	 * Labels read "name : detail", or the name alone when detail is null. They are built in list
	 * order, so the chosen index maps straight onto products.
	 */
	public final int selectProductIndex() {
		if (!hasProducts()) {
			return -1;
		}
		String[] mnames = new String[products.size()];

		for (int i = 0; i < products.size(); i++) {
			LicenseEntry le = (LicenseEntry) products.get(i);
			mnames[i] = le.getProductName()
			            + (le.getDetail() != null ? " : "
			               + le.getDetail() : "");
		}

		return ConsoleUtil.selectIndex(mnames);
	}

	/**
	 * Moves every COMMON entry to index 0 and sets its created date the first time, or its
	 * modified date after that. It then joins every entry's toString with !\n after each one and
	 * lets LicenseWriter produce the output from that text, the challenge and the code.
	 */
	public final void writeLicense(long challenge, String code, ByteArrayOutputStream bos)
	        throws CryptoException, IOException {
		// the common section is moved to the front and stamped with the current date
		for (int i = 0; i < products.size(); i++) {
			LicenseEntry le = (LicenseEntry) products.get(i);

			// Removing at i and reinserting at 0 shifts only the earlier entries up by one. The
			// entry after it therefore stays at i+1, and the loop visits it next.
			if (le.getProductName().equals("COMMON")) {
				products.remove(le);
				products.add(0, le);

				Date d = new Date();

				if (le.getCreatedDate() == null) {
					le.setCreatedDate(d);
				} else {
					le.setModifiedDate(d);
				}
			}
		}

		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < products.size(); i++) {
			buf.append(products.get(i).toString());
			buf.append("!\n");
		}

		LicenseWriter lw = new LicenseWriter(buf.toString());

		lw.write(challenge, code, bos);
	}
}
