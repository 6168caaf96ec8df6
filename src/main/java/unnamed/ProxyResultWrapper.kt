package unnamed

import com.google.android.gms.auth.api.proxy.ProxyResponse

/** A proxy response handed on as a task result. */
class ProxyResultWrapper(val response: ProxyResponse)
