/*
 * Reads and writes the files of the program: stimulus tables (text or .xlsx), fillers.txt, random
 * order files and the randomness report. Text files hold one row a line, its cells split by the
 * TextFormat chosen in the Column Separator box; .xlsx files hold the rows on their first sheet.
 * Every Stimuli gets an itemNr column, appended and numbered from 1 when the file has none, and a
 * written random order file repeats the stimuli's header plus a listNr column, so readOrders can
 * turn it back into orders of the same stimuli.
 */
package prlg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Static methods for the files that hold stimuli and random orders.
 */
public final class OrderFiles {

    /**
     * The column separators of the Column Separator box.
     */
    enum TextFormat {
        TAB("\t", "txt"), SPACE(" ", "txt"), TAB_OR_SPACE("\t", "txt"), COMMA(",", "csv"), BACKSLASH("\\", "txt");

        /**
         * Written between cells.
         */
        final String delimiter;
        /**
         * File extension of written lists, without dot.
         */
        final String extension;

        TextFormat(String delimiter, String extension) {
            this.delimiter = delimiter;
            this.extension = extension;
        }

        /**
         * @param selection a label of the Column Separator box.
         * @return the format of that label.
         */
        static TextFormat fromSelection(String selection) {
            return switch (selection) {
                case "Tab" -> TAB;
                case "Space" -> SPACE;
                case "Tab or Space" -> TAB_OR_SPACE;
                case "Comma" -> COMMA;
                case "\\" -> BACKSLASH;
                default -> throw new IllegalArgumentException("Unknown column separator: " + selection);
            };
        }
    }

    /**
     * The answers to the question whether an existing file is overwritten.
     */
    enum Overwrite {
        YES, NO, YES_TO_ALL, NO_TO_ALL, CANCEL
    }

    /**
     * Writes the file of one list of a batch.
     */
    @FunctionalInterface
    interface ListWriter {

        void write(File file, int index) throws IOException;
    }

    private OrderFiles() {
    }

    /**
     * Splits each line into cells; blank lines are skipped, empty cells are kept.
     *
     * @param input the text.
     * @param format the column separator.
     * @return the rows.
     * @throws IOException if reading fails.
     */
    static List<List<String>> readTextRows(Reader input, TextFormat format) throws IOException {
        String split = format == TextFormat.TAB_OR_SPACE ? "[\t ]+" : Pattern.quote(format.delimiter);
        List<List<String>> rows = new ArrayList<>();
        BufferedReader reader = new BufferedReader(input);
        String line;
        while ((line = reader.readLine()) != null) {
            if (!line.isBlank()) {
                String cells = format == TextFormat.TAB_OR_SPACE ? line.strip() : line;
                rows.add(new ArrayList<>(Arrays.asList(cells.split(split, -1))));
            }
        }
        return rows;
    }

    /**
     * Reads the first sheet of an .xlsx workbook, each cell as the text it shows.
     *
     * @param file the workbook.
     * @return the rows that are not empty.
     * @throws IOException if reading fails.
     */
    static List<List<String>> readExcelRows(File file) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream input = new FileInputStream(file); Workbook workbook = new XSSFWorkbook(input)) {
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    cells.add(cell == null ? "" : formatter.formatCellValue(cell, evaluator));
                }
                if (cells.stream().anyMatch(s -> !s.isEmpty())) {
                    rows.add(cells);
                }
            }
        }
        return rows;
    }

    static Stimuli readTextStimuli(MyApp app, String fileName, boolean hasHeader, TextFormat format,
            Reader input) throws IOException {
        Stimuli stimuli = toStimuli(app, fileName, hasHeader, readTextRows(input, format));
        stimuli.textFormat = format;
        return stimuli;
    }

    /**
     * @param separator the Column Separator label, used for the text files written later.
     */
    static Stimuli readExcelStimuli(MyApp app, File file, boolean hasHeader, String separator) throws IOException {
        Stimuli stimuli = toStimuli(app, file.getName(), hasHeader, readExcelRows(file));
        stimuli.setSeparator(separator);
        return stimuli;
    }

    /**
     * Makes the stimuli of the rows of a file. Without a header the columns are named 1, 2, ...;
     * without an itemNr column one is appended that numbers the rows from 1.
     */
    private static Stimuli toStimuli(MyApp app, String fileName, boolean hasHeader, List<List<String>> rows)
            throws IOException {
        if (rows.size() < (hasHeader ? 2 : 1)) {
            throw new IOException("The file contains no stimuli.");
        }
        List<String> header = new ArrayList<>();
        if (hasHeader) {
            header.addAll(rows.remove(0));
        } else {
            for (int c = 0; c < rows.get(0).size(); c++) {
                header.add(Integer.toString(c + 1));
            }
        }
        Stimuli stimuli = new Stimuli(app);
        stimuli.setFileName(fileName);
        stimuli.setHeader(header);
        for (int r = 0; r < rows.size(); r++) {
            if (rows.get(r).size() != header.size()) {
                throw new IOException("Row " + (r + 1) + " has " + rows.get(r).size() + " cells, expected "
                        + header.size() + ".");
            }
            stimuli.add(rows.get(r));
        }
        if (!header.contains("itemNr")) {
            List<String> numbers = new ArrayList<>();
            for (int r = 1; r <= rows.size(); r++) {
                numbers.add(Integer.toString(r));
            }
            stimuli.addColumn("itemNr", numbers);
        }
        return stimuli;
    }

    /**
     * Turns the rows of a random order file back into orders of the stimuli. A new list starts
     * where the listNr value changes; rows without an itemNr, the fillers, are skipped.
     *
     * @param app the application.
     * @param stimuli the current stimuli.
     * @param rows the rows of the file, header first.
     * @return the orders.
     * @throws IOException if the file has no itemNr column or a list of another length.
     */
    static List<RandomOrder> readOrders(MyApp app, Stimuli stimuli, List<List<String>> rows) throws IOException {
        List<String> header = rows.isEmpty() ? List.of() : rows.get(0);
        int itemColumn = header.indexOf("itemNr");
        if (itemColumn < 0) {
            throw new IOException("The file has no itemNr column.");
        }
        int listColumn = header.indexOf("listNr");
        List<List<String>> lists = new ArrayList<>();
        List<String> order = new ArrayList<>();
        String listNr = null;
        for (List<String> row : rows.subList(1, rows.size())) {
            String rowListNr = listColumn >= 0 && listColumn < row.size() ? row.get(listColumn) : "";
            if (!order.isEmpty() && !rowListNr.equals(listNr)) {
                lists.add(order);
                order = new ArrayList<>();
            }
            listNr = rowListNr;
            String itemNr = itemColumn < row.size() ? row.get(itemColumn) : "";
            if (!itemNr.isEmpty()) {
                order.add(Integer.toString(stimuli.getItemIndex(itemNr)));
            }
        }
        if (!order.isEmpty()) {
            lists.add(order);
        }
        List<RandomOrder> orders = new ArrayList<>();
        for (List<String> list : lists) {
            if (list.size() != stimuli.getNrOfItems()) {
                throw new IOException("A list has " + list.size() + " items, but there are "
                        + stimuli.getNrOfItems() + " stimuli.");
            }
            orders.add(new RandomOrder(app, stimuli, list));
        }
        return orders;
    }

    /**
     * The rows of an order as written: after every blockSize stimulus rows comes the next filler,
     * padded with empty cells to the width of the order.
     *
     * @throws IllegalArgumentException if there are too few fillers.
     */
    static List<List<String>> presentationRows(RandomOrder order, List<List<String>> fillers, int blockSize) {
        List<List<String>> rows = order.getRandomOrder();
        if (fillers.isEmpty() || blockSize == 0) {
            return rows;
        }
        int needed = rows.size() / blockSize;
        if (fillers.size() < needed) {
            throw new IllegalArgumentException("Too few fillers: " + needed + " needed, " + fillers.size()
                    + " found.");
        }
        List<List<String>> result = new ArrayList<>();
        for (int r = 0; r < rows.size(); r++) {
            result.add(rows.get(r));
            if ((r + 1) % blockSize == 0) {
                List<String> filler = new ArrayList<>(fillers.get(r / blockSize));
                while (filler.size() < order.getNrOfColumns()) {
                    filler.add("");
                }
                result.add(filler);
            }
        }
        return result;
    }

    /**
     * The header of the stimuli plus listNr, then each presentation row plus the list number.
     */
    private static List<List<String>> table(RandomOrder order, int listNr, List<List<String>> fillers, int blockSize) {
        List<List<String>> table = new ArrayList<>();
        List<String> header = new ArrayList<>(order.getStimuli().getHeader());
        header.add("listNr");
        table.add(header);
        for (List<String> row : presentationRows(order, fillers, blockSize)) {
            List<String> line = new ArrayList<>(row);
            line.add(Integer.toString(listNr));
            table.add(line);
        }
        return table;
    }

    static void writeTextOrder(Appendable output, RandomOrder order, int listNr, TextFormat format,
            List<List<String>> fillers, int blockSize, boolean includeHeader) throws IOException {
        List<List<String>> table = table(order, listNr, fillers, blockSize);
        for (List<String> row : includeHeader ? table : table.subList(1, table.size())) {
            output.append(String.join(format.delimiter, row)).append(PRLG.NEWLINE);
        }
    }

    static void writeWorkbook(RandomOrder order, File file, int listNr, List<List<String>> fillers, int blockSize)
            throws IOException {
        List<List<String>> table = table(order, listNr, fillers, blockSize);
        try (Workbook workbook = new XSSFWorkbook(); OutputStream output = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet("List " + listNr);
            for (int r = 0; r < table.size(); r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < table.get(r).size(); c++) {
                    row.createCell(c).setCellValue(table.get(r).get(c));
                }
            }
            workbook.write(output);
        }
    }

    static void writeReport(File file, String report) throws IOException {
        Files.writeString(file.toPath(), report);
    }

    /**
     * Writes count files into folder. Before an existing file is overwritten, confirm is asked;
     * YES_TO_ALL and NO_TO_ALL answer for every later existing file, CANCEL ends the batch.
     */
    static void exportBatch(File folder, int count, IntFunction<String> fileName, Function<File, Overwrite> confirm,
            ListWriter writer) throws IOException {
        Overwrite forAll = null;
        for (int i = 0; i < count; i++) {
            File file = new File(folder, fileName.apply(i));
            if (file.exists()) {
                Overwrite answer = forAll != null ? forAll : confirm.apply(file);
                if (answer == Overwrite.CANCEL) {
                    return;
                }
                if (answer == Overwrite.YES_TO_ALL || answer == Overwrite.NO_TO_ALL) {
                    forAll = answer;
                }
                if (answer == Overwrite.NO || answer == Overwrite.NO_TO_ALL) {
                    continue;
                }
            }
            writer.write(file, i);
        }
    }
}
