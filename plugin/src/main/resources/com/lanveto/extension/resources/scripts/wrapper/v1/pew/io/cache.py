"""Cache of objects kept in Python (outputs with target ``python``), looked up by their output id.

CMD mode runs one process per operator, so the cache lives on disk (pickles under ``<temp dir>/python_cache``);
the WebSocket server keeps its objects in memory. An entry with ``max_hits`` is dropped after that many reads.
"""
import pathlib
import pickle
import re


class Cache:

    def __init__(self, directory=None):
        self.directory = pathlib.Path(directory) if directory else None
        self.entries = {}
        if self.directory:
            self.directory.mkdir(parents=True, exist_ok=True)

    def put(self, object_id, value, max_hits=None):
        entry = {"value": value, "hits_left": max_hits}
        if self.directory:
            self._path(object_id).write_bytes(pickle.dumps(entry))
        else:
            self.entries[object_id] = entry

    def get(self, object_id):
        entry = self._load(object_id)
        if entry["hits_left"] is not None:
            entry["hits_left"] -= 1
            if entry["hits_left"] <= 0:
                self.remove(object_id)
            elif self.directory:
                self._path(object_id).write_bytes(pickle.dumps(entry))
        return entry["value"]

    def remove(self, object_id):
        if self.directory:
            self._path(object_id).unlink(missing_ok=True)
        else:
            self.entries.pop(object_id, None)

    def _load(self, object_id):
        if self.directory:
            path = self._path(object_id)
            if not path.exists():
                raise LookupError(f"Object {object_id} is not in the Python cache")
            return pickle.loads(path.read_bytes())
        if object_id not in self.entries:
            raise LookupError(f"Object {object_id} is not in the Python cache")
        return self.entries[object_id]

    def _path(self, object_id):
        return self.directory / (re.sub(r"[^\w.-]", "_", object_id) + ".pkl")
