package com.garsanex.android.island.bonus2;

import java.util.HashMap;

/**
 * A bonus that can be loaded from and saved to a map and that holds objects by index.
 */
public interface Bonus {

    /**
     * Получить идентификатор бонуса
     *
     * @return - ключ бонуса
     */
    String getKind();

    /**
     * Загрузка бонуса из сериализованной модели
     */
    void load(HashMap<String, Object> params);

    /**
     * Добавить объект в бонус
     */
    void add(Object object);

    /**
     * Загрузка бонуса из сериализованной модели с обратным вызовом
     */
    void loadWithCallback(HashMap<String, Object> params, BonusCallback callback);

    /**
     * Вернуть новый словарь, содержащий бонус в сериализованном виде
     *
     * @return - Новый словарь
     */
    public HashMap<String, Object> toMap();

    /**
     * Возвращает индекс объекта в данных бонуса
     *
     * @param object - запрашиваемый объект
     * @return index - индекс объекта
     */
    int findIndex(Object object);

}
