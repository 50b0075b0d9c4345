/*
 * Exercises OrderFiles end to end: splitting text into rows, turning text or Excel sheets into
 * Stimuli, writing a RandomOrder with interleaved fillers, reading saved orders back, and asking
 * before a batch export overwrites files. The two helpers feed strings through a StringReader, so
 * no test but the Excel and batch ones touches the disk.
 */
package prlg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrderFilesTest {

    static Stimuli read(String text, boolean header, OrderFiles.TextFormat format) throws IOException {
        return OrderFiles.readTextStimuli(null, "s.txt", header, format, new StringReader(text));
    }

    static List<List<String>> rows(String text) throws IOException {
        return OrderFiles.readTextRows(new StringReader(text), OrderFiles.TextFormat.TAB);
    }

    @Test
    void linesAreSplitByTheChosenSeparator() throws IOException {
        // Tab splitting keeps empty cells, even a trailing one, while empty and whitespace-only
        // lines yield no row at all.
        assertEquals(List.of(List.of("a", "", "b", ""), List.of("c")), rows("a\t\tb\t\n\n  \nc\n"));
        assertEquals(List.of(List.of("a", "b", "c")),
                OrderFiles.readTextRows(new StringReader(" a \t b\tc\n"), OrderFiles.TextFormat.fromSelection("Tab or Space")));
        assertEquals(List.of(List.of("a b", "c")),
                OrderFiles.readTextRows(new StringReader("a b,c\n"), OrderFiles.TextFormat.fromSelection("Comma")));
        assertEquals(List.of(List.of("a", "b")),
                OrderFiles.readTextRows(new StringReader("a\\b\n"), OrderFiles.TextFormat.fromSelection("\\")));
        assertEquals("csv", OrderFiles.TextFormat.fromSelection("Comma").extension);
    }

    @Test
    void stimuliWithoutHeaderOrItemNrGetNamedAndNumbered() throws IOException {
        // Without a header, columns are named "1", "2" and so on, and an itemNr column is appended
        // holding the 1-based position, so the second line gets "2".
        Stimuli s = read("x y\nz w\n", false, OrderFiles.TextFormat.SPACE);
        assertEquals(List.of("1", "2", "itemNr"), s.getHeader());
        assertEquals(List.of("z", "w", "2"), s.getItem(1));

        Stimuli own = read("itemNr\tword\n7\ta\n9\tb\n", true, OrderFiles.TextFormat.TAB);
        assertEquals(List.of("itemNr", "word"), own.getHeader());
        // When the file brings its own itemNr column, lookup goes by that value: "9" sits in the
        // second data row, index 1.
        assertEquals(1, own.getItemIndex("9"));
    }

    @Test
    void emptyOrRaggedStimulusFilesAreRefused() {
        assertThrows(IOException.class, () -> read("word\tcond\n", true, OrderFiles.TextFormat.TAB));
        IOException e = assertThrows(IOException.class,
                () -> read("word\tcond\na\tb\nc\n", true, OrderFiles.TextFormat.TAB));
        // Rows are counted from the first data row, so "c" is row 2, and its single cell is
        // checked against the two header cells.
        assertEquals("Row 2 has 1 cells, expected 2.", e.getMessage());
    }

    @Test
    void excelStimuliAreReadAsShownAndKeepTheChosenSeparator(@TempDir Path dir) throws IOException {
        File file = dir.resolve("s.xlsx").toFile();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("n");
            sheet.createRow(1).createCell(0).setCellValue(1.0);
            // Row 2 is left out on purpose: the empty row yields no item, and the formula A2+1 is
            // read as its shown result, 2.
            sheet.createRow(3).createCell(0).setCellFormula("A2+1");
            workbook.write(out);
        }
        Stimuli s = OrderFiles.readExcelStimuli(null, file, true, "Comma");
        assertEquals(List.of("n", "itemNr"), s.getHeader());
        // Each item's text matches its cell as shown, so the numeric 1.0 comes back as "1", and
        // the appended itemNr is 1.
        assertEquals(List.of("1", "1"), s.getItem(0));
        assertEquals(List.of("2", "2"), s.getItem(1));
        assertEquals(OrderFiles.TextFormat.COMMA, s.textFormat);
    }

    @Test
    void fillersFollowEachBlockPaddedToTheOrderWidth() throws IOException {
        Stimuli s = read("w\na\nb\nc\nd\n", true, OrderFiles.TextFormat.TAB);
        RandomOrder order = new RandomOrder(null, s, List.of("3", "2", "1", "0"));
        StringBuilder out = new StringBuilder();
        // Items are written in the order 3,2,1,0 as list 5, with a filler after every 2 items;
        // filler rows get an empty itemNr but still carry the listNr.
        OrderFiles.writeTextOrder(out, order, 5, OrderFiles.TextFormat.COMMA, List.of(List.of("f1"), List.of("f2")), 2, true);
        String nl = PRLG.NEWLINE;
        assertEquals("w,itemNr,listNr" + nl + "d,4,5" + nl + "c,3,5" + nl + "f1,,5" + nl + "b,2,5" + nl + "a,1,5" + nl
                + "f2,,5" + nl, out.toString());

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> OrderFiles.presentationRows(order, List.of(List.of("f1")), 1));
        // With a block size of 1, each of the 4 items needs its own filler, but only 1 is given.
        assertEquals("Too few fillers: 4 needed, 1 found.", e.getMessage());
        // A block size of 0 inserts no fillers, so the rows are the random order unchanged.
        assertEquals(order.getRandomOrder(), OrderFiles.presentationRows(order, List.of(List.of("f1")), 0));
    }

    @Test
    void ordersAreSplitAtEachNewListNrAndSkipFillers() throws IOException {
        Stimuli s = read("w\nx\ny\n", true, OrderFiles.TextFormat.TAB);
        List<RandomOrder> orders = OrderFiles.readOrders(null, s, rows(
                "w\titemNr\tlistNr\nF\t\t1\ny\t2\t1\nx\t1\t1\nx\t1\t2\nF\t\t2\ny\t2\t2\n"));
        assertEquals(2, orders.size());
        assertEquals(List.of("1", "0"), orders.get(0).getItemOrder());
        assertEquals(List.of("0", "1"), orders.get(1).getItemOrder());

        assertEquals(1, OrderFiles.readOrders(null, s, rows("itemNr\n2\n1\n")).size());
        // A file without an itemNr column cannot be turned into orders and is refused.
        assertThrows(IOException.class, () -> OrderFiles.readOrders(null, s, rows("w\nx\ny\n")));
        IOException e = assertThrows(IOException.class,
                () -> OrderFiles.readOrders(null, s, rows("itemNr\tlistNr\n1\t1\n2\t1\n1\t2\n")));
        assertEquals("A list has 1 items, but there are 2 stimuli.", e.getMessage());
    }

    @Test
    void batchAsksBeforeOverwritingAndRemembersForAll(@TempDir Path dir) throws IOException {
        for (int i = 0; i < 4; i++) {
            Files.writeString(dir.resolve(i + ".txt"), "old");
        }
        // 0.txt is answered NO and 1.txt YES_TO_ALL, so 2.txt and 3.txt are overwritten without
        // asking, and 4.txt, not existing, is never asked about.
        List<OrderFiles.Overwrite> answers = new ArrayList<>(List.of(OrderFiles.Overwrite.NO, OrderFiles.Overwrite.YES_TO_ALL));
        List<Integer> written = new ArrayList<>();
        List<String> asked = new ArrayList<>();
        OrderFiles.exportBatch(dir.toFile(), 5, i -> i + ".txt", f -> {
            asked.add(f.getName());
            return answers.remove(0);
        }, (f, i) -> written.add(i));
        assertEquals(List.of("0.txt", "1.txt"), asked);
        assertEquals(List.of(1, 2, 3, 4), written);

        written.clear();
        OrderFiles.exportBatch(dir.toFile(), 5, i -> i + ".txt", f -> OrderFiles.Overwrite.NO_TO_ALL, (f, i) -> written.add(i));
        // NO_TO_ALL on the first existing file skips every existing one, leaving only the new
        // 4.txt.
        assertEquals(List.of(4), written);
        written.clear();
        // CANCEL stops the whole batch, so not even the new 4.txt is written.
        OrderFiles.exportBatch(dir.toFile(), 5, i -> i + ".txt", f -> OrderFiles.Overwrite.CANCEL, (f, i) -> written.add(i));
        assertTrue(written.isEmpty());
    }
}
