"""Messages of the WebSocket server to the studio (JSON text; see SubWebSocketListenerImpl on the Java side).

Shape: ``{"type": .., "execution_id": .., "message": .. (optional), "data": {..} (optional)}``.
"""
import json


def message(kind, execution_id, text=None, data=None):
    msg = {"type": kind, "execution_id": execution_id}
    if text is not None:
        msg["message"] = text
    if data is not None:
        msg["data"] = data
    return json.dumps(msg)


def started(execution_id):
    return message("STARTED", execution_id)


def finished(execution_id):
    return message("FINISHED", execution_id)


def stopped(execution_id):
    return message("STOPPED", execution_id)


def data_request(execution_id, input_id):
    return message("DATA_REQUEST", execution_id, data={"id": input_id})


def control(execution_id, control_message):
    """``control_message``: BOF, NEXT, EOF or ERROR."""
    return message("CONTROL", execution_id, data={"control_message": control_message})


def operator_completed(execution_id, output_id):
    return message("OPERATOR_COMPLETED", execution_id, data={"id": output_id})


def log(execution_id, level, text, module, function):
    return message("LOG", execution_id, data={"level": level, "message": text, "module": module, "function": function})


def failed(execution_id, text, classname, stack_trace, parameters=None, kind="FAILED"):
    """``kind``: FAILED (the execution raised) or ERROR (protocol or server error); ``parameters``: {id, args} of
    the SDK's user errors."""
    data = {"classname": classname, "stack_trace": stack_trace}
    if parameters is not None:
        data["parameters"] = parameters
    return message(kind, execution_id, text, data)
