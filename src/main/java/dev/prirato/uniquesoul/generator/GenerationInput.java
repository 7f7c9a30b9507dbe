/*
 * Immutable bundle of everything one generation run needs, from the seed and profile to name
 * dictionaries, budget prices and an optional forced form. The compact constructor copies the list
 * and map fields. The with-methods build modified copies through the canonical constructor, so
 * that copying happens for every instance.
 */
package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.profile.Profile;

import java.util.List;
import java.util.Map;

/**
 * Вход генератора: сид, профиль, путь, контент, материалы, словари имён,
 * цены бюджета и, при необходимости, принудительная форма.
 */
public record GenerationInput(
        long seed,
        Profile profile,
        String path,
        List<String> tuo,
        int awakeningIndex,
        ContentSet content,
        List<MaterialCandidate> materials,
        Map<String, Integer> materialColors,
        NameDictionary namesRu,
        NameDictionary namesEn,
        BudgetPrices prices,
        Form forcedForm
) {

    /**
     * Named path string offered as a constant; this record itself never compares path against it.
     */
    public static final String PATH_TEMPORARY = "temporary";

    /** Вход без принудительной формы. */
    public GenerationInput(long seed, Profile profile, String path, List<String> tuo,
                           int awakeningIndex, ContentSet content,
                           List<MaterialCandidate> materials,
                           Map<String, Integer> materialColors,
                           NameDictionary namesRu, NameDictionary namesEn,
                           BudgetPrices prices) {
        // Passes null as forcedForm, so no form is forced.
        this(seed, profile, path, tuo, awakeningIndex, content, materials, materialColors,
                namesRu, namesEn, prices, null);
    }

    public GenerationInput {
        // List.copyOf and Map.copyOf make unmodifiable snapshots, so later changes to the caller's
        // collections do not leak in; they throw NullPointerException for null collections,
        // elements, keys or values.
        tuo = List.copyOf(tuo);
        materials = List.copyOf(materials);
        materialColors = Map.copyOf(materialColors);
    }

    /** Вход с другим путём и принудительной формой. */
    public GenerationInput withPath(String newPath, Form form) {
        return new GenerationInput(seed, profile, newPath, tuo, awakeningIndex, content,
                materials, materialColors, namesRu, namesEn, prices, form);
    }

    /** Вход с новым снимком профиля. */
    public GenerationInput withProfile(Profile newProfile) {
        // Unlike withPath, this keeps the current forcedForm.
        return new GenerationInput(seed, newProfile, path, tuo, awakeningIndex, content,
                materials, materialColors, namesRu, namesEn, prices, forcedForm);
    }

    /** Кандидат материала: блок и класс материала. */
    public record MaterialCandidate(String block, String materialClass) {
    }
}
