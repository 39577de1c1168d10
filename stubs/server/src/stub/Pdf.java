// Stand-in of the school's web API: a minimal PDF writer (A4, a bold heading and monospaced text lines, pages as needed).
package stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** new Pdf().heading("Rekap").line("Nama           H  S  I  A").line(...).bytes() */
public final class Pdf {
    private static final int TOP = 800, BOTTOM = 50, LEFT = 40, STEP = 12, HEAD_STEP = 20;
    private final List<String[]> items = new ArrayList<>(); // {"H"|"L", text}

    public Pdf heading(String text) { items.add(new String[] {"H", text}); return this; }

    public Pdf line(String text) { items.add(new String[] {"L", text == null ? "" : text}); return this; }

    public Pdf lines(Iterable<String> texts) { texts.forEach(this::line); return this; }

    public byte[] bytes() {
        List<StringBuilder> pages = new ArrayList<>();
        StringBuilder page = null;
        int y = 0;
        for (String[] it : items) {
            int step = it[0].equals("H") ? HEAD_STEP : STEP;
            if (page == null || y - step < BOTTOM) {
                page = new StringBuilder();
                pages.add(page);
                y = TOP;
            }
            y -= step;
            String font = it[0].equals("H") ? "/F1 14" : "/F2 9";
            page.append("BT ").append(font).append(" Tf ").append(LEFT).append(' ').append(y)
                .append(" Td (").append(escape(it[1])).append(") Tj ET\n");
        }
        if (pages.isEmpty()) pages.add(new StringBuilder());

        List<String> objs = new ArrayList<>();
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(5 + 2 * i).append(" 0 R ");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> "
                    + "/Contents " + (6 + 2 * i) + " 0 R >>");
            String content = pages.get(i).toString();
            objs.add("<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "endstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objs.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) x.append(String.format("%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, x.toString());
        return out.toByteArray();
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') sb.append('\\').append(c);
            else if (c == '\t') sb.append("    ");
            else if (c < 32) sb.append(' ');
            else if (c > 255) sb.append('?');
            else sb.append(c);
        }
        return sb.toString();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
