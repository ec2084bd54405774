"""The WebSocket server of a Python distribution: one connection per execution, Basic authentication, objects kept
in Python in an in-memory cache (also served to other servers: FETCH), exit after the idle timeout."""
import asyncio
import json
import logging
import pickle
import signal
import time

from websockets.asyncio.server import basic_auth, serve
from websockets.exceptions import ConnectionClosed

from pew import dto
from pew.io import Cache
from pew.websocket.handler import Execution, failed_message

LOGGER = logging.getLogger(__name__)


class Server:

    def __init__(self, port, idle_timeout, temp_dir, secret, client, password):
        self.port = port
        self.idle_timeout = idle_timeout
        self.temp_dir = temp_dir
        self.secret = secret
        self.credentials = (client, password)
        self.cache = Cache()
        self.executions = {}
        self.last_activity = time.monotonic()
        self._stop = None

    async def run(self):
        self._stop = asyncio.Event()
        for sig in (signal.SIGTERM, signal.SIGINT):
            try:
                asyncio.get_running_loop().add_signal_handler(sig, self._stop.set)
            except (NotImplementedError, RuntimeError, AttributeError):
                pass  # Windows
        async with serve(self.handle, "localhost", self.port, process_request=basic_auth(credentials=self.credentials),
                         max_size=None, ping_interval=None):
            _print(f"server listening on localhost:{self.port}")
            watchdog = asyncio.create_task(self._watch_idle())
            await self._stop.wait()
            watchdog.cancel()
            _print("server closing")
            for execution in list(self.executions.values()):
                await execution.stop(0)
        _print("server closed")

    async def handle(self, websocket):
        execution = None
        try:
            async for message in websocket:
                self.last_activity = time.monotonic()
                if isinstance(message, bytes):
                    if execution:
                        execution.on_binary(message)
                    continue
                message = json.loads(message)
                kind, data = message.get("type"), message.get("data") or {}
                if kind == "START":
                    execution = Execution(self, websocket, data.get("execution_id"), data.get("args"))
                    self.executions[execution.id] = execution
                    await websocket.send(dto.started(execution.id))
                    execution.start()
                elif kind == "STOP":
                    await self._stop_execution(websocket, data.get("execution_id"), data.get("patience") or 0.5)
                elif kind == "CONTROL" and execution:
                    execution.on_control(data.get("control_message"))
                elif kind == "FETCH":
                    await self._fetch(websocket, data.get("execution_id"), data.get("object_id"))
                elif kind != "KEEP_ALIVE":
                    LOGGER.warning("Ignoring unexpected message %s", kind)
        except ConnectionClosed:
            pass
        finally:
            if execution and execution.thread.is_alive():
                await execution.stop(1)

    def execution_ended(self, execution):
        self.executions.pop(execution.id, None)
        self.last_activity = time.monotonic()

    async def _stop_execution(self, websocket, execution_id, patience):
        execution = self.executions.get(execution_id)
        if execution:
            await execution.stop(patience)
        await websocket.send(dto.stopped(execution_id))

    async def _fetch(self, websocket, execution_id, object_id):
        """Serves an object of the cache to another Python server: BOF, pickled object, EOF."""
        try:
            data = pickle.dumps(self.cache.get(object_id))
        except Exception as exc:
            await websocket.send(failed_message(execution_id, exc, "ERROR"))
            return
        await websocket.send(dto.control(execution_id, "BOF"))
        await websocket.send(data)
        await websocket.send(dto.control(execution_id, "EOF"))

    async def _watch_idle(self):
        if self.idle_timeout <= 0:
            return
        while self.executions or time.monotonic() - self.last_activity < self.idle_timeout:
            await asyncio.sleep(min(1.0, self.idle_timeout))
        LOGGER.info("No activity for %s seconds", self.idle_timeout)
        self._stop.set()


def run_server(port, idle_timeout, temp_dir, secret, client, password):
    asyncio.run(Server(port, idle_timeout, temp_dir, secret, client, password).run())


def _print(line):
    print(line, flush=True)
