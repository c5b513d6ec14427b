package com.belvetec.ang.util

/**
 * The panel's and the pay server's base addresses come from the system properties ang.api.base and
 * ang.pay.base, read on each call; unset, both point at a server on this machine.
 */
private const val LOCAL_BASE = "http://127.0.0.1:8080"

/** Full URL of a panel API path, e.g. api("/user/plan/fetch"). */
fun api(path: String): String = System.getProperty("ang.api.base", LOCAL_BASE) + "/api/v1" + path

/** Full URL of a pay server path, e.g. pay("/checkOrder"). */
fun pay(path: String): String = System.getProperty("ang.pay.base", LOCAL_BASE) + path
