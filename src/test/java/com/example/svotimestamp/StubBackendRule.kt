package com.example.svotimestamp

import com.example.svotimestamp.stub.BackendStub
import java.nio.file.Path
import org.junit.rules.ExternalResource

/** Starts the stand-in backend (stubs/) on a free port and points the app at it for one test. */
class StubBackendRule : ExternalResource() {
    lateinit var stub: BackendStub

    override fun before() {
        stub = BackendStub.start(0, Path.of("stubs/backend-data.json"))
        System.setProperty("svo.api.baseUrl", stub.apiUrl())
        System.setProperty("svo.tiles.url", stub.tileUrl())
    }

    override fun after() {
        System.clearProperty("svo.api.baseUrl")
        System.clearProperty("svo.tiles.url")
        stub.stop()
    }

    /** The same for just [block], in a test class whose other tests run without a backend. */
    fun <T> around(block: (BackendStub) -> T): T {
        before()
        try { return block(stub) } finally { after() }
    }
}
