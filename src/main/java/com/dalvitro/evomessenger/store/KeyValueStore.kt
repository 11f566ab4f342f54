package com.dalvitro.evomessenger.store

/**
 * 최소한의 문자열 키-값 저장소. 테스트 가능하도록 `android.content.SharedPreferences`를 추상화한다.
 *
 * 기본 구현([SharedPreferencesStore])은 `android.content.SharedPreferences` 위에 놓인다.
 */
interface KeyValueStore {
    /**
     * Null when the key has no value.
     */
    fun get(key: String): String?

    /** 문자열 값을 일괄(batch) 기록한다. */
    fun put(values: Map<String, String>)

    /** [keys]의 모든 값을 제거한다. */
    fun remove(keys: Set<String>)
}
