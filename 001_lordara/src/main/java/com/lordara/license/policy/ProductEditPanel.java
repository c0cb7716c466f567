/*
 * Console editor for one LicenseEntry: each menu or combo action changes a field of entry in
 * place, then refresh() redraws the header from entry.toString() and resets the four combos. entry
 * and backup must be set before the panel is shown, since refresh() and every action read entry.
 * Text items read one console line where a blank answer clears the field; list items split the
 * answer on commas, and date items parse it into a day boundary. 확인 and 취소 both return to the
 * LicenseFilePanel found by class; 취소 first puts backup into that panel's products list.
 */
package com.lordara.license.policy;

import com.lordara.license.KSDateFormat;
import com.lordara.license.cons.ActionEvent;
import com.lordara.license.cons.Combo;
import com.lordara.license.cons.Component;
import com.lordara.license.cons.Menu;
import com.lordara.license.cons.PanelDecor;

import java.util.ArrayList;
import java.util.Date;

/**
 * Console panel that edits one licence entry (COMMON or a product) in place. The header shows the
 * entry as it will be saved; "확인" returns to the licence file panel, "취소" puts the copy taken
 * before editing (backup) back in its place.
 */
public class ProductEditPanel extends BasePanel {

	public static final String[] LEVELS = { "공통부 따름", "검증안함", "경고출력", "차단" };

	/**
	 * The object being edited; changes land on it at once, not on a copy.
	 */
	public LicenseEntry entry = null;
	/**
	 * The state to restore on 취소; it replaces entry in the products list rather than being copied
	 * into entry.
	 */
	public LicenseEntry backup = null;

	public Menu serviceMenu, domainMenu, grantMenu, periodSpecMenu, ipMenu, startMenu, endMenu,
	            apiMenu, deniedMenu, okMenu, cancelMenu;
	public Combo ipLevel, periodLevel, apiLevel, deniedLevel;

	public ProductEditPanel() {
		super("제품 라이센스 정보 편집");

		serviceMenu = new Menu("서비스(용도)명");
		domainMenu = new Menu("도메인명");
		grantMenu = new Menu("허용 정보 텍스트");
		periodSpecMenu = new Menu("검증주기(check.period)");
		ipLevel = level("호스트IP검증레벨");
		ipMenu = new Menu("허용호스트IP");
		periodLevel = level("유효기간검증레벨");
		startMenu = new Menu("유효기간[시작]일");
		endMenu = new Menu("유효기간[종료]일");
		apiLevel = level("API검증레벨(허용)");
		apiMenu = new Menu("허용 API");
		deniedLevel = level("API검증레벨(차단)");
		deniedMenu = new Menu("차단 API");
		okMenu = new Menu("확인");
		cancelMenu = new Menu("취소");

		// The order here matches the numbers (1) to (15) in printHelp, and this panel listens to
		// every component.
		Component[] all = { serviceMenu, domainMenu, grantMenu, periodSpecMenu, ipLevel, ipMenu, periodLevel,
		                    startMenu, endMenu, apiLevel, apiMenu, deniedLevel, deniedMenu, okMenu, cancelMenu };
		for (int i = 0; i < all.length; i++) {
			addComponent(all[i]);
			all[i].addActionListener(this);
		}
	}

	/**
	 * Fills a combo with the four LEVELS in the order of that array.
	 */
	public static Combo level(String name) {
		Combo c = new Combo(name);
		for (int i = 0; i < LEVELS.length; i++) {
			c.addList(LEVELS[i]);
		}
		return c;
	}

	/** Shows the entry in the header and its levels in the combos. */
	public void refresh() {
		setDecor(new PanelDecor("\n[" + getName() + "]\n" + entry.toString(), getDecorator().getInputReadyString()));
		// level -1 (unset) is the first item
		ipLevel.setSelected(entry.hostIpMode + 2);
		periodLevel.setSelected(entry.periodMode + 2);
		apiLevel.setSelected(entry.apiMode + 2);
		deniedLevel.setSelected(entry.limitMode + 2);
	}

	@Override
	public void onAction(ActionEvent event) {
		Object src = event.getSource();

		// Both buttons look the entry up in the products list with indexOf, which uses equals.
		if (src.equals(okMenu) || src.equals(cancelMenu)) {
			LicenseFilePanel files = (LicenseFilePanel) BasePanel.findPanel(LicenseFilePanel.class);
			int idx = files.products.indexOf(entry);

			// 취소 swaps backup into entry's slot; entry keeps the edits but drops out of the list.
			// When entry is not in the list (idx -1), nothing is restored and the panel only
			// returns.
			if (src.equals(cancelMenu) && idx != -1) {
				files.products.set(idx, backup);
			}
			event.getSystem().setPanel(files);
			return;
		}

		// Combo changes take effect immediately; only 취소 undoes them.
		if (src.equals(ipLevel)) {
			entry.hostIpMode = ipLevel.getSelectedIndex() - 2;
		} else if (src.equals(periodLevel)) {
			entry.periodMode = periodLevel.getSelectedIndex() - 2;
		} else if (src.equals(apiLevel)) {
			entry.apiMode = apiLevel.getSelectedIndex() - 2;
		} else if (src.equals(deniedLevel)) {
			entry.limitMode = deniedLevel.getSelectedIndex() - 2;
		} else {
			Menu menu = (Menu) src;
			// list and date choose the input hint below and how the answer is parsed.
			boolean list = src.equals(ipMenu) || src.equals(apiMenu) || src.equals(deniedMenu);
			boolean date = src.equals(startMenu) || src.equals(endMenu);
			String in = ConsoleUtil.readInput(menu.getName()
			                                  + (list ? "(쉼표로 구분)" : date ? "(yyyy.MM.dd)" : "")
			                                  + ", 빈 값은 삭제");
			// A null answer returns at once, leaving entry as it was and skipping refresh().
			if (in == null) {
				return;
			}
			in = in.trim();
			// A blank or all-space answer becomes null, which clears the field.
			String value = in.equals("") ? null : in;

			if (src.equals(serviceMenu)) {
				entry.service = value;
			} else if (src.equals(domainMenu)) {
				entry.domain = value;
			} else if (src.equals(grantMenu)) {
				entry.grant = value;
			} else if (src.equals(periodSpecMenu)) {
				entry.usageSpec = value;
			} else if (list) {
				// values stays null when no non-empty item is typed, so " , , " clears the list
				// like a blank answer; "a, b,,c" splits into "a", " b", "", "c" and gives [a, b,
				// c].
				ArrayList values = null;
				String[] parts = in.split(",");
				for (int i = 0; i < parts.length; i++) {
					if (parts[i].trim().equals("")) continue;
					if (values == null) values = new ArrayList();
					values.add(parts[i].trim());
				}
				if (src.equals(ipMenu)) {
					entry.hostIps = values;
				} else if (src.equals(apiMenu)) {
					entry.apis = values;
				} else {
					entry.limits = values;
				}
			} else if (date) {
				// d stays null for a blank answer, clearing that end of the period.
				Date d = null;
				try {
					// the period runs from the start of its first day to the end of its last
					if (value != null) {
						d = new KSDateFormat(LicenseEntry.DATE_FORMAT)
						    .parse(value + (src.equals(startMenu) ? " 00:00:00" : " 23:59:59"));
					}
				} catch (Exception e) {
					// On a parse error the old date stays and the panel is not redrawn.
					ConsoleUtil.showMessage("날짜 형식이 올바르지 않습니다(yyyy.MM.dd). Enter키를 입력하십시오.");
					return;
				}
				if (src.equals(startMenu)) {
					entry.periodStart = d;
				} else {
					entry.periodEnd = d;
				}
			}
		}
		// Every field change other than 확인 and 취소 ends here, so the header shows the new state.
		refresh();
	}

	@Override
	public void printHelp() {
		StringBuffer buf = new StringBuffer();
		buf.append("\n\t(1)~(4) 서비스(용도)명, 도메인명, 허용 정보 텍스트, 검증주기를 입력합니다.\n");
		buf.append("\t\t- 검증주기 : once, everytime, hour:N, day:N, month:N, prob:N\n");
		buf.append("\t(5)(7)(10)(12) 검증 수준 : 공통부 따름, 검증안함, 경고출력, 차단\n");
		buf.append("\t(6)(11)(13) 허용호스트IP, 허용 API, 차단 API 를 쉼표로 구분하여 입력합니다.\n");
		buf.append("\t\t- 호스트IP 는 \"ip|ip#설명\" 형식입니다.\n");
		buf.append("\t(8)(9) 유효기간 시작일과 종료일(yyyy.MM.dd)을 입력합니다.\n");
		buf.append("\t(14) 확인 : 편집을 마치고 라이센스 파일 관리로 돌아갑니다.\n");
		buf.append("\t(15) 취소 : 편집 전의 정보로 되돌리고 돌아갑니다.\n");
		buf.append("\t입력값이 없는 항목은 공통부의 값을 따릅니다.\n");

		ConsoleUtil.showMessage(buf.toString());
	}
}
