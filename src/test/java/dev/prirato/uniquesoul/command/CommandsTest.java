/*
 * Runs admin commands as an operator on other players' souls and checks their printed output, much
 * of it in Russian. Each test joins a target first so the name resolves, then sends one long batch
 * as the operator and searches the joined output. after pulls the value printed behind a label,
 * such as a file path, for the next step to use.
 */
package dev.prirato.uniquesoul.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prirato.uniquesoul.Play;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The admin commands, typed by an operator at the keyboard on other players' souls. */
class CommandsTest {

    /**
     * Finds the first occurrence of the label followed by non-space characters and returns those
     * characters; fails the test with the full output when the label is missing. For "Экспорт:
     * a/b.json done" and label "Экспорт: " it returns a/b.json.
     */
    private static String after(String out, String label) {
        Matcher m = Pattern.compile(Pattern.quote(label) + "(\\S+)").matcher(out);
        assertTrue(m.find(), () -> "no " + label + " in\n" + out);
        return m.group(1);
    }

    @Test
    void inspect() {
        // CmdSeer joins but is never awakened, so core and soul report it as not awakened.
        Play.as("CmdSeer");
        // stat mob_kills 40 gives the asker kills for the profile to list; the last profile names
        // a player who never joined and must print an error.
        String out = Play.as("CmdAsker", "stat mob_kills 40",
                "/uniquesoul profile CmdAsker", "/uniquesoul moments CmdSeer", "/uniquesoul snapshot CmdSeer",
                "/uniquesoul core CmdSeer", "/uniquesoul soul CmdSeer", "/uniquesoul growth CmdAsker",
                "/uniquesoul marks CmdAsker", "/uniquesoul perf", "/uniquesoul balance-report",
                "/uniquesoul profile NoSuchPlayer");
        assertTrue(out.matches("(?s).*Профиль души CmdAsker.*onslaught .*kills .*"), out);
        assertTrue(out.contains("Моменты CmdSeer: 0") && out.contains("снимков всего 1"), out);
        assertTrue(out.contains("Ядро CmdSeer") && out.contains("Душа CmdSeer ещё не пробуждена."), out);
        assertTrue(out.contains("Рост души CmdAsker: этап NONE") && out.contains("Личные метки: 0 из 3"), out);
        assertTrue(out.contains("Сущностей воплощений:") && out.contains("Пробуждённых душ онлайн:"), out);
        assertTrue(out.contains("[error] No player was found"), out);
    }

    @Test
    void simulate() {
        String out = Play.as("CmdSimulant", "stat mob_kills 30", "/uniquesoul profile CmdSimulant export");
        // Only the file name of the export path is kept, and simulate gets it below without its
        // .json suffix.
        String export = Path.of(after(out, "Экспорт: ")).getFileName().toString();
        // Simulates 20 souls from the export, then a profile that does not exist, then a batch of
        // 16 whose report path follows Отчёт: in the output.
        out = Play.run("/uniquesoul simulate " + export.replace(".json", "") + " 20",
                "/uniquesoul simulate no_such_profile", "/uniquesoul simulate-batch 16");
        assertTrue(out.contains("Симуляция 20 душ на " + export) && out.contains("n=20 fallback="), out);
        assertTrue(out.contains("[error] Не удалось прочитать"), out);
        Path report = Path.of(after(out, "Отчёт: "));
        assertTrue(out.contains("n=16 fallback=") && Files.isRegularFile(report), out);
        // The batch report has a CSV file beside it with the same name.
        assertTrue(Files.isRegularFile(Path.of(report.toString().replace(".json", ".csv"))), out);
    }

    @Test
    void shapeASoul() {
        // CmdUnformed joins without awakening, so the first forge on it fails until path awakens
        // it.
        Play.as("CmdUnformed");
        // Among these lines, talent t99, the forge with nothing and stick as a material each print
        // an error that the assertions below look for.
        String out = Play.as("CmdShaper", "/uniquesoul forge CmdUnformed stasis creature",
                "/uniquesoul awaken CmdShaper", "/uniquesoul path CmdUnformed synthesis armor",
                "/uniquesoul stage CmdShaper awareness", "/uniquesoul talent CmdShaper grant t01",
                "/uniquesoul talent CmdShaper grant t99", "/uniquesoul deviation CmdShaper grant o02",
                "/uniquesoul load CmdShaper 90", "/uniquesoul growth CmdShaper",
                "/uniquesoul deviation CmdShaper remove o02", "/uniquesoul form CmdShaper offer wings",
                "/uniquesoul form CmdShaper set humanoid 4", "/uniquesoul forge CmdShaper stasis creature frost touch",
                "/uniquesoul forge CmdShaper stasis nothing", "/uniquesoul material CmdShaper stone 300",
                "/uniquesoul material CmdShaper stick 3", "/uniquesoul soul CmdShaper", "/uniquesoul soul CmdUnformed");
        assertTrue(out.contains("[error] Душа ещё не пробуждена.") && out.contains("Душа CmdShaper пробуждена."), out);
        assertTrue(out.contains("Путь synthesis с формой armor: душа пробуждена"), out);
        assertTrue(out.contains("Этап AWARENESS у CmdShaper") && out.contains("Талант t01 выдан"), out);
        assertTrue(out.contains("[error] Нет такого Таланта: t99") && out.contains("Отклонение o02 получено."), out);
        assertTrue(out.contains("Нагрузка 90.00") && out.contains("приобретённые [o02]"), out);
        assertTrue(out.contains("Отклонение o02 снято") && out.contains("[error] Нужна пробуждённая душа"), out);
        // humanoid 4 gives a swarm of four units.
        assertTrue(out.contains("Форма humanoid_swarm (4 ед.)"), out);
        assertTrue(out.contains("Основной приём: stasis × creature, frost, touch, резонанс frozen_time"), out);
        // Material stone 300 unlocks stone; stick 3 is refused because it is not a block.
        assertTrue(out.contains("[error] Такой пары нет") && out.contains("minecraft:stone; материал открыт: true"), out);
        assertTrue(out.contains("[error] Нужен блок") && out.contains("Форма humanoid · дальность"), out);
        assertTrue(out.contains("принцип stasis · объект creature") && out.contains("Форма armor · дальность"), out);
    }

    @Test
    void worldAndRecords() {
        Play.as("CmdWanderer");
        // CmdKeeper's own mirror prints its imprint; visit nowhere is refused with the list of
        // valid structures.
        String out = Play.as("CmdKeeper", "/uniquesoul mirror", "screen", "close",
                "/uniquesoul world CmdWanderer visit hall", "/uniquesoul world CmdWanderer visit nowhere",
                "/uniquesoul world CmdWanderer condition", "/uniquesoul world CmdWanderer schematic",
                "/uniquesoul deviation CmdWanderer grant o02", "/uniquesoul world CmdWanderer evidence",
                "/uniquesoul world CmdWanderer", "/uniquesoul artifact CmdWanderer grant bell",
                "/uniquesoul artifact CmdWanderer grant sword", "/uniquesoul artifact CmdWanderer",
                "/uniquesoul artifact CmdWanderer remove bell", "/uniquesoul mirror CmdWanderer");
        assertTrue(out.contains("Imprint of CmdKeeper") && out.contains("Отмечено как найденное: hall"), out);
        assertTrue(out.contains("[error] Структуры: hall, court, workshop"), out);
        assertTrue(out.matches("(?s).*Личное условие открыто: \\w+.*") && out.contains("You understand the vessel schematic."), out);
        assertTrue(out.contains("Мир души CmdWanderer, этап SEARCH") && out.contains("Найдено: [hall]"), out);
        // With deviation o02 granted, evidence lists its three parts.
        assertTrue(out.contains("схема: true") && out.contains("o02_a, o02_b, o02_c]"), out);
        assertTrue(out.contains("Выдан: bell") && out.contains("[error] Артефакты:") && out.contains("bell: получен"), out);
        assertTrue(out.contains("Убран: bell") && out.contains("Запрос Отпечатка отправлен: нужно согласие CmdWanderer"), out);
        // After the reset the world stage, the found structures and the artifacts all return to
        // their starting state.
        out = Play.run("/uniquesoul reset CmdWanderer confirm", "/uniquesoul world CmdWanderer", "/uniquesoul artifact CmdWanderer");
        assertTrue(out.contains("Запись души CmdWanderer пересоздана") && out.contains("этап NONE"), out);
        assertTrue(out.contains("Найдено: []") && out.contains("bell: путь"), out);
    }
}
