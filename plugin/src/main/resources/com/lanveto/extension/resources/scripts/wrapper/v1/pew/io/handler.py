"""Turns the inputs of a function call into Python values and its results into outputs."""
import pathlib
import shutil
import tempfile

from pew.io import conversion
from pew.io._crypto import decrypt
from pew.io._types import DataType, Source, Target


class IOHandler:

    def __init__(self, exchange, cache, secret, temp_dir):
        self.exchange = exchange
        self.cache = cache
        self.secret = secret
        self.temp_dir = temp_dir
        self._files_dir = None
        self._keep_files = False

    def load(self, inp, data_class=None):
        """The value of ``inp`` (a FunctionInput); ``data_class``: the port's Python class from extension.json."""
        if inp.source == Source.PROVIDED:
            return self._provided(inp)
        if inp.source == Source.PYTHON:
            return self._cached(inp.value)
        if inp.source == Source.REMOTE:
            return self._remote(inp.value)
        elements = self.exchange.read(inp.value, inp.collection)
        if inp.collection:
            return [self._from_bytes(e, inp.data_type, data_class, f"{inp.value}_{i}") for i, e in enumerate(elements)]
        return self._from_bytes(elements[0] if elements else b"", inp.data_type, data_class, inp.value)

    def store(self, out, value):
        """Keeps ``value`` in the Python cache or sends it to the studio, as ``out`` (a FunctionOutput) says."""
        if out.target == Target.PYTHON:
            self.cache.put(out.id, value, out.max_hits)
            self._keep_files |= out.data_type == DataType.FILE
            self.exchange.send(out, None)
        elif out.target == Target.SOLREVEX:
            if out.collection:
                values = [] if value is None else list(value) if isinstance(value, (list, tuple)) else [value]
                self.exchange.send(out, [self._to_bytes(v, out.data_type) for v in values])
            elif value is None:
                self.exchange.send(out, None)  # no value: the port stays empty
            else:
                self.exchange.send(out, [self._to_bytes(value, out.data_type)])

    def cleanup(self):
        if self._files_dir and not self._keep_files:
            shutil.rmtree(self._files_dir, ignore_errors=True)

    def _provided(self, inp):
        value, data_type = inp.value, inp.data_type
        if value is None:
            return None
        if data_type == DataType.CONNECTION:
            return {p["key"]: decrypt(p["value"], self.secret) if p.get("encrypted") else p["value"] for p in value}
        if data_type == DataType.TUPLE:
            return tuple(value)
        if data_type == DataType.INT:
            return int(value)
        if data_type == DataType.FLOAT:
            return float(value)
        if data_type == DataType.BOOL:
            return bool(value)
        if data_type in (DataType.STR, DataType.ENUM):
            return str(value)
        return value

    def _cached(self, value):
        if isinstance(value, list):
            return [self.cache.get(v) for v in value]
        return self.cache.get(value)

    def _remote(self, value):
        if isinstance(value, list):
            return [self._remote(v) for v in value]
        if isinstance(value, str):
            return self.cache.get(value)
        return self.exchange.fetch(value["object_id"], value["remote_id"])

    def _from_bytes(self, data, data_type, data_class, name):
        if data_type == DataType.DATAFRAME:
            return conversion.dataframe_from_arrow(data)
        if data_type == DataType.FILE:
            return conversion.file_from_bytes(data, data_class, self._files() / name)
        if data_type == DataType.DATA_OBJECT:
            return conversion.object_from_json(data.decode("utf-8"), data_class)
        raise ValueError(f"Data of type '{data_type}' cannot come from the studio")

    def _to_bytes(self, value, data_type):
        if data_type == DataType.DATAFRAME:
            return conversion.dataframe_to_arrow(value)
        if data_type == DataType.FILE:
            return conversion.file_to_bytes(value)
        if data_type == DataType.DATA_OBJECT:
            return conversion.object_to_json(value).encode("utf-8")
        raise ValueError(f"Data of type '{data_type}' cannot be sent to the studio")

    def _files(self):
        if self._files_dir is None:
            self._files_dir = pathlib.Path(tempfile.mkdtemp(prefix="pew_files_", dir=self.temp_dir))
        return self._files_dir
