/*
 * Supplies fixed app settings: a server base address that a system property can override at
 * startup, a hard-coded version string and a list of city names built from literal entries. The
 * class keeps no instance state. The server address and the city list are static and need no
 * object, while the version needs an instance.
 */
package ru.bravidor;

import java.util.ArrayList;
import java.util.List;

/**
 * linkServer is static and not final. It is read from the system property once, when the class
 * initializes, and any code can later reassign it for every user of the class.
 */
public class SettingsController {
    /**
     * The value ends with a slash, so paths appended to it must not start with one or the URL gets
     * a double slash. The system property bravidor.server points the app at another server.
     */
    public static String linkServer       = System.getProperty("bravidor.server", "https://booking-service.example/");
    /**
     * Returns the same literal on every call. It is an instance method, so callers need an object
     * even though no field is read.
     */
    public        String getVersion() { return "3.1"; }
    /**
     * Builds a fresh list on each call, so a caller may add, remove or reorder entries without
     * changing what later calls return. It holds 125 names, each starting with the "г. " prefix,
     * in the order of the add calls below. Nothing sorts or deduplicates them at run time, so a
     * new city shows up exactly where its add call is placed.
     */
    public static List<String> getCityListOld() {
        // An ArrayList keeps insertion order, and that is the order callers see.
        List<String> NewList = new ArrayList<String>();
        NewList.add("г. Александров");
        NewList.add("г. Анапа");
        NewList.add("г. Арзамас");
        NewList.add("г. Архангельск");
        NewList.add("г. Архипо-Осиповка");
        NewList.add("г. Астрахань");
        NewList.add("г. Белгород");
        NewList.add("г. Боровск");
        NewList.add("г. Брянск");
        NewList.add("г. Валдай");
        NewList.add("г. Великий Новгород");
        NewList.add("г. Великий Устюг");
        NewList.add("г. Верея");
        NewList.add("г. Владивосток");
        NewList.add("г. Владимир");
        NewList.add("г. Волгоград");
        NewList.add("г. Вологда");
        NewList.add("г. Воронеж");
        NewList.add("г. Выборг");
        NewList.add("г. Вязьма");
        NewList.add("г. Галич");
        NewList.add("г. Гатчина");
        NewList.add("г. Геленджик");
        NewList.add("г. Городец");
        NewList.add("г. Гороховец");
        NewList.add("г. Дмитров");
        NewList.add("г. Дубна");
        NewList.add("г. Егорьевск");
        NewList.add("г. Екатеринбург");
        NewList.add("г. Елабуга");
        NewList.add("г. Елец");
        NewList.add("г. Зарайск");
        NewList.add("г. Звенигород");
        NewList.add("г. Иваново");
        NewList.add("г. Ижевск");
        NewList.add("г. Изборск");
        NewList.add("г. Йошкар-Ола");
        NewList.add("г. Казань");
        NewList.add("г. Калининград");
        NewList.add("г. Калуга");
        NewList.add("г. Калязин");
        NewList.add("г. Касимов");
        NewList.add("г. Кинешма");
        NewList.add("г. Кириллов");
        NewList.add("г. Киров");
        NewList.add("г. Кисловодск");
        NewList.add("г. Клин");
        NewList.add("г. Козельск");
        NewList.add("г. Коломна");
        NewList.add("г. Кострома");
        NewList.add("г. Краснодар");
        NewList.add("г. Красноярск");
        NewList.add("г. Кронштадт");
        NewList.add("г. Курск");
        NewList.add("г. Лазаревское");
        NewList.add("г. Липецк");
        NewList.add("г. Луховицы");
        NewList.add("г. Малоярославец");
        NewList.add("г. Можайск");
        NewList.add("г. Москва");
        NewList.add("г. Мурманск");
        NewList.add("г. Муром");
        NewList.add("г. Мценск");
        NewList.add("г. Мытищи");
        NewList.add("г. Мышкин");
        NewList.add("г. Нижний Новгород");
        NewList.add("г. Нижний Тагил");
        NewList.add("г. Новороссийск");
        NewList.add("г. Новосибирск");
        NewList.add("г. Омск");
        NewList.add("г. Орёл");
        NewList.add("г. Осташков");
        NewList.add("г. Павлово на Оке");
        NewList.add("г. Пенза");
        NewList.add("г. Переславль-Залесский");
        NewList.add("г. Пермь");
        NewList.add("г. Петергоф");
        NewList.add("г. Петрозаводск");
        NewList.add("г. Плес");
        NewList.add("г. Подольск");
        NewList.add("г. Покров");
        NewList.add("г. Псков");
        NewList.add("г. Пушкин");
        NewList.add("г. Пушкинские горы");
        NewList.add("г. Пятигорск");
        NewList.add("г. Ростов Великий");
        NewList.add("г. Ростов-на-Дону");
        NewList.add("г. Руза");
        NewList.add("г. Рыбинск");
        NewList.add("г. Рязань");
        NewList.add("г. Самара");
        NewList.add("г. Санкт-Петербург");
        NewList.add("г. Саранск");
        NewList.add("г. Саратов");
        NewList.add("г. Светлогорск");
        NewList.add("г. Севастополь");
        NewList.add("г. Сергиев Посад");
        NewList.add("г. Серпухов");
        NewList.add("г. Смоленск");
        NewList.add("г. Соловки");
        NewList.add("г. Сочи");
        NewList.add("г. Старый Оскол");
        NewList.add("г. Суздаль");
        NewList.add("г. Таганрог");
        NewList.add("г. Тамань");
        NewList.add("г. Тамбов");
        NewList.add("г. Таруса");
        NewList.add("г. Тверь");
        NewList.add("г. Тобольск");
        NewList.add("г. Тольятти");
        NewList.add("г. Томск");
        NewList.add("г. Торжок");
        NewList.add("г. Тотьма");
        NewList.add("г. Тула");
        NewList.add("г. Тутаев");
        NewList.add("г. Тюмень");
        NewList.add("г. Углич");
        NewList.add("г. Ульяновск");
        NewList.add("г. Уфа");
        NewList.add("г. Чебоксары");
        NewList.add("г. Челябинск");
        NewList.add("г. Элиста");
        NewList.add("г. Юрьев-Польский");
        NewList.add("г. Ялта");
        NewList.add("г. Ярославль");
        // The caller owns the returned list, since it is neither cached nor shared.
        return NewList;
    }
}
