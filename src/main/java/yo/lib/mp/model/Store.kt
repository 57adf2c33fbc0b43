package yo.lib.mp.model

/**
 * The store the program was installed from; some licence and ad rules depend on it.
 */
enum class Store {
    PLAY_STORE,
    BETA,
    HUAWEI,
    AMAZON,
    RUSTORE,
    APPBAZAR
}
