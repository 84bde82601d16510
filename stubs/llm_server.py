#!/usr/bin/env python3
"""Stand-in for the outside chat services that the providers talk to.

No real chat service or model can be reached from here, so this one local server speaks each
service's wire format as the provider classes send and parse it, and computes every answer from
the request: the reply is the words of the last user message in reverse order, one word per event
or line, and usage counts words (input: all messages sent, cached: all but the last message,
output: the reply). The Subscription service is a paid licence service: its stand-in always
refuses.

    python3 stubs/llm_server.py --port 8765 --api-key KEY --models alpha,beta
"""
import argparse
import json
import re
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

GEMINI_STREAM = re.compile(r"^/v1beta/models/([^/:]+):streamGenerateContent$")


class Refused(Exception):
    def __init__(self, status, body):
        super().__init__(body)
        self.status, self.body = status, body


def words(text):
    return text.split()


def usage_of(messages, reply):
    """messages: (role, text) pairs as sent. Returns (input, cached, output) word counts."""
    counts = [len(words(text)) for _, text in messages]
    return sum(counts), sum(counts[:-1]), len(reply)


def reply_to(messages):
    user_texts = [text for role, text in messages if role == "user"]
    return list(reversed(words(user_texts[-1]))) if user_texts else []


def spaced(reply):
    """The reply's words as chunks that join back with single spaces."""
    return [word if i == 0 else " " + word for i, word in enumerate(reply)]


class Handler(BaseHTTPRequestHandler):
    server_version = "llm-stand-in/1"

    # -- plumbing ---------------------------------------------------------------------------

    def send_json(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def start_stream(self, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True

    def send_event(self, data, event=None):
        text = (f"event: {event}\n" if event else "") + "data: " + (
            data if isinstance(data, str) else json.dumps(data)) + "\n\n"
        self.wfile.write(text.encode())
        self.wfile.flush()

    def send_line(self, data):
        self.wfile.write((json.dumps(data) + "\n").encode())
        self.wfile.flush()

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def check_key(self, given):
        if given != self.server.api_key:
            raise Refused(401, {"error": {"message": "invalid or missing API key", "type": "authentication_error"}})

    def bearer(self):
        return self.headers.get("Authorization", "").removeprefix("Bearer ")

    def check_model(self, model):
        if model not in self.server.models:
            raise Refused(404, {"error": {"message": f"model [{model}] not found", "type": "not_found_error"}})

    def models_list(self):
        return {"object": "list", "data": [
            {"id": m, "object": "model", "type": "model", "display_name": m, "created": 0, "owned_by": "stand-in"}
            for m in self.server.models]}

    # -- routes -----------------------------------------------------------------------------

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        try:
            if url.path in ("/v1/models", "/api/v1/models"):
                # OpenAI, DeepSeek, Grok, Mistral and Venice send a bearer key, Claude x-api-key.
                self.check_key(self.headers.get("x-api-key") or self.bearer())
                self.send_json(200, self.models_list())
            elif url.path == "/v1beta/models":
                self.check_key(query.get("key", [None])[0])
                self.send_json(200, {"models": [
                    {"name": f"models/{m}", "version": "001", "displayName": m} for m in self.server.models]})
            elif url.path == "/api/tags":
                self.send_json(200, {"models": [{"name": m, "model": m} for m in self.server.models]})
            elif url.path == "/ai/v1/models":
                self.send_json(403, {"error": "no usable license for this API key"})
            else:
                self.send_json(404, {"error": f"no route for GET {url.path}"})
        except Refused as e:
            self.send_json(e.status, e.body)

    def do_POST(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        try:
            body = self.read_body()
            if url.path == "/v1/responses":
                self.openai_responses(body)
            elif url.path == "/v1/messages":
                self.claude_messages(body)
            elif url.path.endswith("/chat/completions"):
                self.chat_completions(body, url.path)
            elif gemini := GEMINI_STREAM.match(url.path):
                key = query.get("key", [None])[0] or self.headers.get("x-goog-api-key")
                self.gemini_stream(body, gemini.group(1), key)
            elif url.path == "/api/chat":
                self.ollama_chat(body)
            elif url.path == "/ai/v1/chat":
                self.start_stream("text/event-stream")
                self.send_event({"type": "ERROR_NO_USABLE_LICENSE"})
            else:
                self.send_json(404, {"error": f"no route for POST {url.path}"})
        except Refused as e:
            self.send_json(e.status, e.body)

    def openai_responses(self, body):
        self.check_key(self.bearer())
        self.check_model(body.get("model"))
        messages = [(m["role"], " ".join(c["text"] for c in m["content"])) for m in body.get("input", [])]
        reply = reply_to(messages)
        inp, cached, out = usage_of(messages, reply)
        self.start_stream("text/event-stream")
        for chunk in spaced(reply):
            self.send_event({"type": "response.output_text.delta", "delta": chunk}, "response.output_text.delta")
        self.send_event({"type": "response.completed", "response": {"usage": {
            "input_tokens": inp, "input_tokens_details": {"cached_tokens": cached},
            "output_tokens": out, "output_tokens_details": {"reasoning_tokens": 0},
            "total_tokens": inp + out}}}, "response.completed")

    def claude_messages(self, body):
        self.check_key(self.headers.get("x-api-key"))
        self.check_model(body.get("model"))
        messages = [(m["role"], m["content"]) for m in body.get("messages", [])]
        reply = reply_to(messages)
        inp, cached, out = usage_of(messages, reply)
        self.start_stream("text/event-stream")
        self.send_event({"type": "message_start", "message": {"role": "assistant", "model": body["model"]}},
                        "message_start")
        self.send_event({"type": "content_block_start", "index": 0, "content_block": {"type": "text", "text": ""}},
                        "content_block_start")
        for chunk in spaced(reply):
            self.send_event({"type": "content_block_delta", "index": 0,
                             "delta": {"type": "text_delta", "text": chunk}}, "content_block_delta")
        self.send_event({"type": "content_block_stop", "index": 0}, "content_block_stop")
        # Claude counts input_tokens without the cached part.
        self.send_event({"type": "message_delta", "delta": {"stop_reason": "end_turn"}, "usage": {
            "input_tokens": inp - cached, "cache_creation_input_tokens": 0,
            "cache_creation": {"ephemeral_5m_input_tokens": 0, "ephemeral_1h_input_tokens": 0},
            "cache_read_input_tokens": cached, "output_tokens": out}}, "message_delta")
        self.send_event({"type": "message_stop"}, "message_stop")

    def chat_completions(self, body, path):
        """DeepSeek, Grok, Mistral, Venice, and Azure OpenAI (whose model is the deployment in the URL)."""
        self.check_key(self.bearer())
        segments = path.split("/")
        model = body.get("model") or (segments[segments.index("deployments") + 1]
                                      if "deployments" in segments[:-1] else None)
        self.check_model(model)
        messages = [(m["role"], m["content"]) for m in body.get("messages", [])]
        reply = reply_to(messages)
        inp, cached, out = usage_of(messages, reply)
        base = {"id": "chatcmpl-stand-in", "object": "chat.completion.chunk", "created": int(time.time()),
                "model": model}
        self.start_stream("text/event-stream")
        for chunk in spaced(reply):
            self.send_event({**base, "choices": [
                {"index": 0, "delta": {"role": "assistant", "content": chunk}, "finish_reason": None}],
                "usage": None})
        self.send_event({**base, "choices": [{"index": 0, "delta": {}, "finish_reason": "stop"}], "usage": {
            "prompt_tokens": inp, "completion_tokens": out, "total_tokens": inp + out,
            "prompt_tokens_details": {"cached_tokens": cached},
            "prompt_cache_hit_tokens": cached, "prompt_cache_miss_tokens": inp - cached}})
        self.send_event("[DONE]")

    def gemini_stream(self, body, model, key):
        self.check_key(key)
        self.check_model(model)
        messages = [(c["role"], " ".join(p.get("text", "") for p in c["parts"])) for c in body.get("contents", [])]
        reply = reply_to(messages)
        inp, cached, _ = usage_of(messages, reply)
        self.start_stream("text/event-stream")
        # Every event carries the usage so far; the last one holds the totals.
        for i, chunk in enumerate(spaced(reply)):
            candidate = {"content": {"role": "model", "parts": [{"text": chunk}]}, "index": 0}
            if i == len(reply) - 1:
                candidate["finishReason"] = "STOP"
            self.send_event({"candidates": [candidate], "usageMetadata": {
                "promptTokenCount": inp, "candidatesTokenCount": i + 1, "cachedContentTokenCount": cached,
                "totalTokenCount": inp + i + 1}, "modelVersion": model})

    def ollama_chat(self, body):
        model = body.get("model")
        if model not in self.server.models:
            raise Refused(404, {"error": f"model '{model}' not found"})
        messages = [(m["role"], m["content"]) for m in body.get("messages", [])]
        reply = reply_to(messages)
        inp, _, out = usage_of(messages, reply)
        self.start_stream("application/x-ndjson")
        for chunk in spaced(reply):
            self.send_line({"model": model, "message": {"role": "assistant", "content": chunk}, "done": False})
        self.send_line({"model": model, "message": {"role": "assistant", "content": ""}, "done": True,
                        "done_reason": "stop", "prompt_eval_count": inp, "eval_count": out})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--api-key", required=True)
    parser.add_argument("--models", required=True, help="comma-separated model ids")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.api_key = args.api_key
    server.models = [m for m in args.models.split(",") if m]
    print(f"stand-in chat server on http://127.0.0.1:{args.port} with models {server.models}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
