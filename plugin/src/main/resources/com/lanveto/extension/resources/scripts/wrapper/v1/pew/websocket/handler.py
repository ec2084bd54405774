"""One execution (START ... FINISHED/FAILED/STOPPED) on one WebSocket connection.

The function chain runs in its own thread; it asks the studio for input data (DATA_REQUEST, answered by CONTROL
BOF / binary / NEXT / EOF on the connection) and sends results back through this object, which also forwards the
thread's log records as LOG messages.
"""
import asyncio
import ctypes
import logging
import queue
import threading

from pew import dto
from pew.io import IOHandler
from pew.io.data_exchange import create_data_exchange
from pew.utils import USER_ERROR_CLASS, class_name, is_user_error, stack_trace, user_error_id_and_args
from pew.wrapper import parse_function_chain, run_function_chain

LOGGER = logging.getLogger(__name__)


class ExecutionStopped(Exception):
    """Raised in an execution's thread once it was stopped."""


def failed_message(execution_id, exc, kind="FAILED"):
    parameters = None
    classname = class_name(type(exc))
    if is_user_error(exc):
        error_id, args = user_error_id_and_args(exc)
        classname, parameters = USER_ERROR_CLASS, {"id": error_id, "args": args}
    return dto.failed(execution_id, str(exc), classname, stack_trace(exc), parameters, kind)


class Execution:

    def __init__(self, server, websocket, execution_id, args):
        self.server = server
        self.websocket = websocket
        self.loop = asyncio.get_running_loop()
        self.id = execution_id
        self.args = args
        self.stopped = False
        self.thread = threading.Thread(target=self._run, name=f"execution-{execution_id}", daemon=True)
        self._incoming = queue.Queue()
        self._parts = None
        self._received = False

    # --- in the event loop ---

    def start(self):
        self.thread.start()

    def on_control(self, control_message):
        if control_message == "BOF":
            self._parts, self._received = [bytearray()], False
        elif control_message == "NEXT" and self._parts is not None:
            self._parts.append(bytearray())
            self._received = True
        elif control_message == "EOF" and self._parts is not None:
            self._incoming.put([bytes(p) for p in self._parts] if self._received else [])
            self._parts = None
        elif control_message == "ERROR":
            self._parts = None
            self._incoming.put(RuntimeError("The studio could not send the requested input data"))

    def on_binary(self, data):
        if self._parts is not None:
            self._parts[-1] += data
            self._received = True

    async def stop(self, patience=0.5):
        """Stops the thread: after ``patience`` seconds it gets an ExecutionStopped exception raised."""
        self.stopped = True
        for _ in range(max(1, int(float(patience) / 0.05))):
            if not self.thread.is_alive():
                return
            await asyncio.sleep(0.05)
        if self.thread.is_alive():
            ctypes.pythonapi.PyThreadState_SetAsyncExc(ctypes.c_ulong(self.thread.ident),
                                                       ctypes.py_object(ExecutionStopped))

    # --- in the execution's thread (the channel used by NetworkExchange) ---

    def request_data(self, input_id):
        """The elements of the studio's input ``input_id`` (an empty element list for an empty collection)."""
        self.send(dto.data_request(self.id, input_id))
        while True:
            try:
                result = self._incoming.get(timeout=0.2)
            except queue.Empty:
                if self.stopped:
                    raise ExecutionStopped()
                continue
            if isinstance(result, Exception):
                raise result
            return result

    def send_result(self, elements):
        self.send(dto.control(self.id, "BOF"))
        for i, element in enumerate(elements):
            if i:
                self.send(dto.control(self.id, "NEXT"))
            self.send(element)
        self.send(dto.control(self.id, "EOF"))

    def send_completed(self, output_id):
        self.send(dto.operator_completed(self.id, output_id))

    def send(self, message):
        if self.stopped:
            raise ExecutionStopped()
        asyncio.run_coroutine_threadsafe(self.websocket.send(message), self.loop).result()

    def _run(self):
        log_forwarder = _LogForwarder(self)
        logging.getLogger().addHandler(log_forwarder)
        try:
            chain = parse_function_chain(self.args)
            exchange = create_data_exchange(chain.data_exchange_parameters, channel=self)
            io_handler = IOHandler(exchange, self.server.cache, self.server.secret, self.server.temp_dir)
            run_function_chain(chain, io_handler)
            self.send(dto.finished(self.id))
        except BaseException as exc:
            if not self.stopped:
                LOGGER.info("Execution %s failed: %s", self.id, exc)
                try:
                    self.send(failed_message(self.id, exc))
                except Exception:
                    pass
        finally:
            logging.getLogger().removeHandler(log_forwarder)
            self.loop.call_soon_threadsafe(self.server.execution_ended, self)


class _LogForwarder(logging.Handler):
    """Forwards the log records of the execution's thread to the studio."""

    def __init__(self, execution):
        super().__init__()
        self.execution = execution

    def emit(self, record):
        if threading.current_thread() is not self.execution.thread or self.execution.stopped:
            return
        try:
            self.execution.send(dto.log(self.execution.id, record.levelname, record.getMessage(), record.module,
                                        record.funcName))
        except Exception:
            pass
